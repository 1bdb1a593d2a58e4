package cc.teldatro.stocklibs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api is initialised before setContent, so StockApp never runs against an uninitialised
        // client.
        Api.init(this)
        setContent { StockApp() }
    }
}
