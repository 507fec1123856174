/*
 * Opens from the dictionary card and shows only its coming-soon message.
 */
package com.lantator.typepilot

class DictionaryActivity : ComingSoonActivity("Personal Dictionary coming soon!")
