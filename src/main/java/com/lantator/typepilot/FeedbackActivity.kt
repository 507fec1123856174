/*
 * Collects a star rating and optional comments, then routes them by score. Ratings of 4 or more
 * copy the comments to the clipboard and close the screen, and lower ratings offer to open an
 * external feedback form in a browser. This screen sends nothing itself.
 */
package com.lantator.typepilot

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
        val etComments = findViewById<EditText>(R.id.etComments)
        val btnSubmit = findViewById<MaterialButton>(R.id.btnSubmit)
        val btnLater = findViewById<MaterialButton>(R.id.btnLater)

        btnLater.setOnClickListener {
            finish()
        }

        btnSubmit.setOnClickListener {
            val rating = ratingBar.rating
            val comments = etComments.text.toString().trim()

            // A RatingBar with no star chosen reports 0f, so submission is refused until at least
            // one star is picked.
            if (rating == 0f) {
                Toast.makeText(this, "Please select a star rating.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Check if rating is 4 or above
            if (rating >= 4f) {
                // For example, 4.0 lands here while 3.5 goes to the form dialog. Comments are
                // copied even when empty; if the clipboard call throws, a plain thank-you toast is
                // shown instead and the screen still closes.
                try {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("TypePilot Feedback", comments)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Thank you for your feedback! (Your comments have been copied to clipboard)", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Thank you for your feedback!", Toast.LENGTH_SHORT).show()
                }
                finish()
            } else {
                // If rating is below 4, offer to open the feedback form
                AlertDialog.Builder(this)
                    .setTitle("Share Your Feedback")
                    .setMessage("We're sorry to hear you are not full. Please help us improve by filling out our brief feedback form!")
                    .setCancelable(true)
                    .setPositiveButton("Open Form") { _, _ ->
                        try {
                            val formUrl = "https://forms.example/feedback"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(formUrl))
                            // finish runs only if startActivity succeeds; with no app to open the
                            // form, the exception is caught, a toast is shown and the screen stays
                            // open.
                            startActivity(intent)
                            finish()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(this, "Could not open the feedback form. Please try later.", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Maybe Later", null)
                    .show()
            }
        }
    }
}
