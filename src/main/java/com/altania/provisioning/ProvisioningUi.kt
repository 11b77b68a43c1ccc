/*
 * Draws a full-screen branded status screen for the provisioning flow, plus one fixed use of it
 * that is shown while setup finishes. ProvisioningBrandedScreen measures the space it gets and
 * picks a compact or regular set of sizes and text styles. It then stacks a vertical gradient, two
 * radial glows and a centered column holding a badge, title, body and an optional spinner, button
 * and note. ProvisioningBootstrapScreen only fills that screen with fixed text and turns the
 * spinner on. Neither screen holds state: everything comes from parameters and layout constraints.
 */
package com.altania.provisioning

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorriRix.R

/**
 * Optional parts appear only when asked for: the spinner when showProgress is true, the button
 * only when both primaryActionLabel and onPrimaryAction are non-null, and the note only when
 * secondaryNote has non-blank text. badgeSize is the regular size, and compact layouts shrink it.
 */
@Composable
fun ProvisioningBrandedScreen(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    showProgress: Boolean = false,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
    secondaryNote: String? = null,
    badgeSize: Dp = 244.dp,
) {
    // BoxWithConstraints lets the sizes below follow the space this screen actually gets rather
    // than the whole display. Its children draw in order, so the glows cover the base gradient and
    // the column sits on top.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF2A2831),
                        Color(0xFF3E3A48),
                        Color(0xFF56646F),
                    ),
                ),
            ),
    ) {
        // constraints holds pixels, while maxWidth and maxHeight are Dp; the pixel values are
        // needed because brush centers and radii are in pixels. For a 1080 px wide screen, the
        // first glow is centered at x 302.4 px with a radius of 561.6 px.
        val screenWidth = constraints.maxWidth.toFloat()
        val screenHeight = constraints.maxHeight.toFloat()
        // Either dimension alone triggers the compact layout: a 400 by 900 dp space is compact
        // because of its width, and a 600 by 700 dp space because of its height.
        val compact = maxWidth < 420.dp || maxHeight < 780.dp
        // With the default 244 dp badge, compact layouts draw it at 244 × 0.78 ≈ 190.3 dp.
        val effectiveBadgeSize = if (compact) {
            badgeSize * 0.78f
        } else {
            badgeSize
        }
        // Caps the button width and keeps 28 dp of margin on each side on narrow screens: at 320
        // dp wide and compact the width is min(264, 280) = 264 dp, and at 800 dp wide and regular
        // it is 340 dp.
        val actionWidth = minOf(maxWidth - 56.dp, if (compact) 280.dp else 340.dp)
        // Compact layouts step the title and body down one typography size from the theme.
        val headlineStyle =
            if (compact) {
                androidx.compose.material3.MaterialTheme.typography.headlineSmall
            } else {
                androidx.compose.material3.MaterialTheme.typography.headlineMedium
            }
        val bodyStyle =
            if (compact) {
                androidx.compose.material3.MaterialTheme.typography.bodyMedium
            } else {
                androidx.compose.material3.MaterialTheme.typography.bodyLarge
            }
        // Each glow fades to transparent at its radius, so it only tints the area around its
        // center. Centers and radii scale with the screen, keeping the same placement across
        // sizes.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xA8FF8AE8),
                                Color.Transparent,
                            ),
                            center = Offset(screenWidth * 0.28f, screenHeight * 0.24f),
                            radius = screenWidth * 0.52f,
                        ),
                    ),
        )
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xA04FC4FF),
                                Color.Transparent,
                            ),
                            center = Offset(screenWidth * 0.76f, screenHeight * 0.66f),
                            radius = screenWidth * 0.58f,
                        ),
                    ),
        )
        // System bar padding comes before the fixed padding so content stays clear of the status
        // and navigation bars in edge-to-edge windows. Arrangement.Center centers the whole stack
        // vertically, so optional items shift the others upward.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 28.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.altania_brand_badge),
                contentDescription = "Altania logo",
                modifier = Modifier.size(effectiveBadgeSize),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(if (compact) 18.dp else 26.dp))
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = headlineStyle,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = body,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.88f),
                textAlign = TextAlign.Center,
                style = bodyStyle,
            )
            // Each optional item brings its own spacer, so a hidden item leaves no gap.
            if (showProgress) {
                Spacer(modifier = Modifier.height(if (compact) 18.dp else 22.dp))
                CircularProgressIndicator(
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = 0.18f),
                )
            }
            // Both are required: a label without a handler, or a handler without a label, shows no
            // button.
            if (primaryActionLabel != null && onPrimaryAction != null) {
                Spacer(modifier = Modifier.height(if (compact) 20.dp else 26.dp))
                Button(
                    onClick = onPrimaryAction,
                    modifier = Modifier.width(actionWidth),
                    shape = RoundedCornerShape(28.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF16181D),
                        ),
                ) {
                    Text(
                        text = primaryActionLabel,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // isNullOrBlank lets the compiler treat secondaryNote as non-null inside this branch;
            // notes made only of whitespace are hidden.
            if (!secondaryNote.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(if (compact) 14.dp else 18.dp))
                Text(
                    text = secondaryNote,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.66f),
                    textAlign = TextAlign.Center,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the branded screen with a spinner and no action button, so the user can only wait. Its
 * title, body and note texts are fixed in code.
 */
@Composable
fun ProvisioningBootstrapScreen() {
    ProvisioningBrandedScreen(
        title = "Finishing Android setup",
        body = "Altania will open as soon as this tablet is ready.",
        showProgress = true,
        secondaryNote = "Keep this screen open for a moment while Android completes the secure child-tablet handoff.",
    )
}
