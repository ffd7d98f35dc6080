/*
 * Welcome page built from the fragment_how_work layout and how_work_text string.
 */
package com.veltanix.tc.view

import com.veltanix.tc.R

class HowWorkFragment : WelcomeActivityFragment(R.layout.fragment_how_work, R.string.how_work_text)
