/*
 * Three toast kinds, each declared as a plain enum constant.
 */
package com.taldevik.constant

enum class ToastType {
    SUCCESS,
    FAIL,
    EXCLAMATION,
}
