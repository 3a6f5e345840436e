package site.tortavel.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Pega a versão real do app
        try {
            // If the package lookup fails or the version view is absent, the splash still proceeds
            // with no version text.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView?>(R.id.tvAppVersion)?.text =
                "Versão ${pInfo.versionName}"
        } catch (_: Exception) { }

        // Aguarda 1.5s → abre a tela principal
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1500)
    }

    // Leaving the splash before the delay ends cancels the pending start of the main screen.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
