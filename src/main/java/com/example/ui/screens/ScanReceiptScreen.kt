/*
 * Lets the user pick a receipt image, runs it through DeepAiViewModel's enhancement and then
 * on-device text recognition, and turns the result into a prefilled expense. The picker callback
 * drives the whole chain. It sets FinanceViewModel's OCR state to Processing, and enhancement
 * hands back either a URI or an error. Recognised text then goes through ReceiptParser, and
 * success prefills the view model before onAddGenerated is called. The screen itself only reads
 * the two view models' states to show progress, info and errors.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.analytics.AnalyticsManager
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.DarkSurfaceContainerHigh
import com.example.ui.theme.SecondaryTeal
import com.example.ui.theme.TertiaryRose
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.LoadingState
import com.example.ui.viewmodel.OcrUiState
import com.example.util.ReceiptParser
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

@Composable
fun ScanReceiptScreen(
    viewModel: FinanceViewModel,
    deepAiViewModel: DeepAiViewModel,
    onBack: () -> Unit,
    onAddGenerated: () -> Unit
) {
    val context = LocalContext.current
    val ocrState by viewModel.ocrState.collectAsState()
    val deepAiState by deepAiViewModel.uiState.collectAsState()

    // GetContent hands back null when the user cancels the picker, and then the OCR state is left
    // as it was.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before enhancement starts, so the pick button stays disabled for the whole
        // enhance-and-read chain, not just during recognition.
        viewModel.setOcrState(OcrUiState.Processing)
        deepAiViewModel.enhanceReceiptImage(
            context,
            uri,
            onEnhanced = { enhancedUri ->
                try {
                    // The try covers only the synchronous part, such as opening the enhanced file;
                    // recognition failures arrive later through the failure listener instead.
                    val image = InputImage.fromFilePath(context, enhancedUri)
                    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                        .addOnSuccessListener { text ->
                            val parsed = ReceiptParser.parse(text.text)
                            // The Success state keeps both the parsed fields and the full
                            // recognised text.
                            viewModel.setOcrState(OcrUiState.Success(parsed, text.text))
                            viewModel.prefillFromOcr(parsed.merchant, parsed.totalAmount, parsed.date, text.text, parsed.suggestedCategory)
                            AnalyticsManager.logReceiptScanned()
                            onAddGenerated()
                        }
                        .addOnFailureListener { e ->
                            viewModel.setOcrState(OcrUiState.Error(e.localizedMessage ?: "Text recognition failed."))
                        }
                } catch (e: Exception) {
                    // Falls back to a fixed message when the exception has no localized text, so
                    // Error never carries null.
                    viewModel.setOcrState(OcrUiState.Error(e.localizedMessage ?: "Could not open the image."))
                }
            },
            onError = { viewModel.setOcrState(OcrUiState.Error(it)) }
        )
    }

    ScreenColumn(title = "Scan receipt", onBack = onBack, scrollable = false) {
        AsyncImage(
            model = ImageAssets.RECEIPT_URL,
            contentDescription = "Receipt illustration",
            placeholder = ColorPainter(DarkSurfaceContainerHigh),
            error = ColorPainter(DarkSurfaceContainerHigh),
            fallback = ColorPainter(DarkSurfaceContainerHigh),
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(180.dp)
        )

        Button(
            onClick = { pickImage.launch("image/*") },
            enabled = ocrState != OcrUiState.Processing,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Choose receipt image")
        }

        // Enhancement progress takes priority over Processing, which is also set during
        // enhancement; Reading receipt shows only once enhancement is no longer loading.
        if (deepAiState.enhanceState == LoadingState.Loading) {
            CircularProgressIndicator()
            Text("Enhancing image...")
        } else if (ocrState == OcrUiState.Processing) {
            CircularProgressIndicator()
            Text("Reading receipt...")
        }
        deepAiState.infoMessage?.let { Text(it, color = SecondaryTeal) }
        (ocrState as? OcrUiState.Error)?.let { Text(it.message, color = TertiaryRose) }
    }
}
