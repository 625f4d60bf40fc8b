package com.galmetra.android.defaults.app.mapper

import com.galmetra.android.defaults.els.domain.ElsScoInfo

/** A course as the server describes it. */
class ElsCourseInfo(
    val id: String = "",
    val courseCode: String = "",
    val courseTitle: String = "",
    val courseDesc: String = "",
    val studentNum: Int = 0,
    val courseStatus: String = "UNCHECKED",
    val needApproval: Boolean = false,
    val applyStatus: String? = null,
    val courseStandard: String? = null,
    val courseUrl: String? = null,
    val videoUrl: String? = null,
    val minStudyTime: Double? = 0.0,
    val ticketNo: String? = null,
    /** The course is supervised: a video plays only after the regulatory check. */
    val needRegulatory: Boolean = false,
    val praised: Boolean = false,
    val collected: Boolean = false,
    val scoList: List<ElsScoInfo>? = null
)
