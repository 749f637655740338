package com.cynelin.secondscreen

/** The screen that [Root] shows. */
enum class Step { ACTIVATION, PICK_REGISTER, MIRROR }
