/*
 * A tag as a plain pair of numeric id and name.
 */
package com.cs.db.tag

data class TagEntity(val id: Int, val name: String)
