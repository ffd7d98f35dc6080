/*
 * First welcome page, using fragment_welcome with welcome_text as its HTML body.
 */
package com.veltanix.tc.view

import com.veltanix.tc.R

class WelcomeFragment : WelcomeActivityFragment(
    R.layout.fragment_welcome,
    R.string.welcome_text
)
