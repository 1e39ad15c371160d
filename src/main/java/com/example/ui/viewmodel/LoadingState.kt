/*
 * Four-valued status, declared in the order Idle, Loading, Success, Error.
 */
package com.example.ui.viewmodel

enum class LoadingState { Idle, Loading, Success, Error }
