package com.galmetra.android.defaults.els.domain

import com.galmetra.android.defaults.app.mapper.ElsCourseInfo

/** What the player needs: the course and, for a course with chapters, the chapter (sco). */
class ElsPlayerResult(val elsCourseInfo: ElsCourseInfo? = null, val elsScoInfo: ElsScoInfo? = null)

class ElsScoInfo(
    val scoId: String = "",
    val scoName: String = "",
    val minStudyTime: Long = 0,
    val videoUrl: String? = null
)
