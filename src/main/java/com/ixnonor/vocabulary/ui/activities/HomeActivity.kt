package com.ixnonor.vocabulary.ui.activities

import android.app.Activity

/** The screen a notification's tap opens; its intent carries the message's link as "deeplink". */
class HomeActivity : Activity()
