// Stand-in for Google's account picker: the stand-in's own account screen, with an email field and a button.
// It returns the email to GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class StandInSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = EditText(this).apply {
            hint = "parent@example.com"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val signIn = Button(this).apply {
            text = "Sign in"
            setOnClickListener {
                // Any text containing @ signs in, with no account or password check. Leaving with
                // back gives no email, which GoogleSignIn reads as a cancelled sign-in.
                val value = email.text.toString().trim()
                if ('@' !in value) {
                    email.error = "Enter an email address."
                } else {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_EMAIL, value))
                    finish()
                }
            }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 48, 48, 48)
                addView(TextView(this@StandInSignInActivity).apply { text = "Sign in (local stand-in for Google)" })
                addView(email)
                addView(signIn)
            },
        )
    }

    companion object {
        const val EXTRA_EMAIL = "email"
    }
}
