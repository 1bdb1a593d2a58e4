package cc.teldatro.stocklibs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Order entry dialog. onConfirm receives (code, side, quantity, price), and side is either "buy"
 * or "sell".
 */
@Composable
private fun OrderDialog(lang: String, visible: Boolean, onDismiss: () -> Unit, onConfirm: (String, String, Int, Double) -> Unit) {
    // This state survives recomposition while the dialog is in the tree, so reopening it keeps the
    // last side, code, quantity and price.
    var side by remember { mutableStateOf("buy") }
    var code by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("100") }
    var price by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L.get(if (side == "buy") "orderBuy" else "orderSell", lang)) },
        text = {
            Column {
                Row(Modifier.fillMaxWidth()) {
                    // The selected side is shown in bold and in its up or down color, and the
                    // other side keeps the default surface color.
                    OutlinedButton(onClick = { side = "buy" }, modifier = Modifier.weight(1f)) { Text(L.get("orderBuy", lang), fontWeight = if (side == "buy") FontWeight.Bold else FontWeight.Normal, color = if (side == "buy") GreenUp else MaterialTheme.colorScheme.onSurface) }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { side = "sell" }, modifier = Modifier.weight(1f)) { Text(L.get("orderSell", lang), fontWeight = if (side == "sell") FontWeight.Bold else FontWeight.Normal, color = if (side == "sell") RedDown else MaterialTheme.colorScheme.onSurface) }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text(L.get("orderCode", lang)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Characters other than digits are dropped, so the quantity can never be negative
                // or fractional. It can still be empty, which the confirm handler covers.
                OutlinedTextField(value = qty, onValueChange = { qty = it.filter { c -> c.isDigit() } }, label = { Text(L.get("orderQty", lang)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Digits and dots are kept, so several dots are possible. Those fail to parse on
                // confirm.
                OutlinedTextField(value = price, onValueChange = { price = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text(L.get("orderPrice", lang)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { val q = qty.toIntOrNull() ?: 100; val p = price.toDoubleOrNull() ?: 0.0; if (code.isNotBlank() && p > 0) onConfirm(code, side, q, p) }) { Text(L.get("orderConfirm", lang)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.get("back", lang)) } }
    )
}
