package com.galmetra.android.defaults.uc.ui

import android.app.Activity

/** The login screen; signing in is not part of this module. */
class LoginActivity : Activity()
