/*
 * A closed set of calculator screen states, so a when over them can be exhaustive without an else
 * branch.
 */
package com.example.ui.viewmodel

sealed interface CalculatorUiState {
    object Idle : CalculatorUiState
    object Loading : CalculatorUiState
    data class Success(val result: String, val formattedQuery: String) : CalculatorUiState
    data class Error(val message: String) : CalculatorUiState
}
