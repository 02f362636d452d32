/*
 * Adapts CompanyRepository to the tag-list provider contract: the company's name plus its
 * providing and seeking tags, which differ only in the TagContext passed.
 */
package com.cs.feature.company.detail

import com.cs.api.tag.TagContext
import com.cs.data.ValueRequest
import com.cs.db.tag.TagEntity
import com.cs.feature.tag.TagsListContract
import com.cs.repository.company.CompanyRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class CompanyTagProvider @Inject constructor(
    private val companyRepository: CompanyRepository
): TagsListContract.Provider {

    override fun getName(id: Int): Flow<String> {
        // Results whose data or entity is null are skipped, so the flow emits nothing until a
        // named company is loaded.
        return companyRepository.getCompany(id).get().mapNotNull { it.data?.entity?.name }
    }

    override fun getProvidingTags(id: Int): ValueRequest<List<TagEntity>> {
        return companyRepository.getTags(id, TagContext.ProvidingTags)
    }

    override fun getSeekingTags(id: Int): ValueRequest<List<TagEntity>> {
        return companyRepository.getTags(id, TagContext.SeekingTags)
    }
}
