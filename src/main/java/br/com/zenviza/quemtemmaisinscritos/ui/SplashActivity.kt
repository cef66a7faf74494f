package br.com.zenviza.quemtemmaisinscritos.ui

import androidx.appcompat.app.AppCompatActivity

open class SplashActivity : AppCompatActivity() {

    /**
     * Runs once the splash layout is set; SplashActivity_ delays the continuation by 2 s.
     */
    open fun setupViews() {
        continueAfterDelay()
    }

    open fun continueAfterDelay() {
        MainActivity_.builder(this).start()
        // Finishing keeps the splash out of the back stack behind the menu.
        finish()
    }
}
