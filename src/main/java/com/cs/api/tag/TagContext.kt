package com.cs.api.tag

/** Which of an account's tag lists a tag belongs to: what it provides or what it seeks. */
enum class TagContext { ProvidingTags, SeekingTags }
