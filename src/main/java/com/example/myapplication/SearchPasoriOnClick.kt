/*
 * Click handler that re-requests PaSoRi enumeration and permission.
 */
package com.example.myapplication

class SearchPasoriOnClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.usbManagerWrapper.enumerateAndRequestPasoriPermission()
    }
}
