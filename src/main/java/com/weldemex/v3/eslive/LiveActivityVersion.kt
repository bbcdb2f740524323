/*
 * Supplies the fixed version string when invoked as a no-argument function.
 */
package com.weldemex.v3.eslive

object LiveActivityVersion: Function0<String> {
    override fun invoke(): String {
        return "0.5.5"
    }
}
