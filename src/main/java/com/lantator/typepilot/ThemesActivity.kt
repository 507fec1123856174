/*
 * Opens from the themes card and shows only its coming-soon message.
 */
package com.lantator.typepilot

class ThemesActivity : ComingSoonActivity("Keyboard Themes coming soon!")
