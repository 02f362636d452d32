/*
 * Holds the employee list screen's state, which starts with no UI status and no employees, plus a
 * placeholder event and the two error states the view model chooses from.
 */
package com.cs.feature.company.employees

import com.cs.db.account.Account
import com.cs.feature.company.R
import com.cs.ui.UIState

interface EmployeeListContract {

    data class State(
        val uiState: UIState = UIState.None,
        val employees: List<Account> = emptyList()
    )
    object Event

    object Error {
        val noData =  UIState.Error(errorText = R.string.company_employee_error_empty)
        val default =  UIState.Error(errorText = R.string.company_employee_error_default)
    }
}
