package com.cs.data

import com.cs.db.account.AccountEntity

val AccountEntity.fullName: String get() = "$firstName $lastName"
