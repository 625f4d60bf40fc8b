package com.galmetra.lib.base.constant

import com.blankj.utilcode.util.Utils
import java.io.File

object CommonConstant {

    /** The app's own working folder (created on first use), ending with a separator. */
    val TBC_DIR: String
        get() = File(Utils.getApp().filesDir, "tbc").apply { mkdirs() }.path + File.separator
}
