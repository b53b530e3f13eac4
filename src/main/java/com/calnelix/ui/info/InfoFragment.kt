package com.calnelix.ui.info

import androidx.fragment.app.Fragment
import com.calnelix.R

/**
 * The info tab: a plain screen with the app's information text.
 */
class InfoFragment : Fragment(R.layout.fragment_info)
