package com.example.myapplication

class MainActivityOnCreateClosure1x1x2x1x1(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.usbManagerWrapper.enumerateAndRequestPasoriPermission()
    }
}
