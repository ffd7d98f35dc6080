/*
 * Welcome page built from the fragment_how_use layout and how_use_text string.
 */
package com.veltanix.tc.view

import com.veltanix.tc.R

class HowUseFragment : WelcomeActivityFragment(R.layout.fragment_how_use, R.string.how_use_text)
