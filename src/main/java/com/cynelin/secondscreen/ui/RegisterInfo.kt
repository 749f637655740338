package com.cynelin.secondscreen.ui

/** A register that the picker lists: its number, name and last activity (null when offline). */
data class RegisterInfo(val number: Int, val name: String, val lastSeenAt: String?)
