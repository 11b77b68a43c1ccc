/*
 * Draws the Compose pieces for media entries: a gradient mascot tile, a thumbnail that fetches its
 * image over the network, and a selectable card built around that thumbnail. A thumbnail asks
 * rememberRemoteBitmap for its image, and that function's produceState coroutine calls
 * loadRemoteBitmap and publishes either a bitmap or null. Until a bitmap arrives, or when loading
 * fails, a lane-coloured gradient with initials and a caption stands in. youTubeLaneAccent and
 * youTubeLaneSecondary supply the colours shared by thumbnail backgrounds and card borders.
 * YouTubeKidsMediaCard turns off the thumbnail's own overlays and draws the title and creator text
 * beneath it.
 */
package com.lorriRix.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorriRix.data.youTubeUrl
import com.lorriRix.ui.theme.Cloud
import com.lorriRix.ui.theme.Ink
import com.lorriRix.ui.theme.Snow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Passes the string through youTubeUrl and then does a blocking open and decode on the IO
 * dispatcher. `use` closes the stream whether or not decoding succeeds. A bad URL, a network error
 * or an exception becomes null through runCatching, and data that BitmapFactory cannot decode also
 * gives null.
 */
private suspend fun loadRemoteBitmap(url: String): ImageBitmap? {
    return runCatching {
        withContext(Dispatchers.IO) {
            URL(youTubeUrl(url)).openStream().use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }
    }.getOrNull()
}

/**
 * Returns the stronger colour of a lane; it is used for gradient starts, initials and the selected
 * card border. The when is a returned expression with no else, so adding a lane to
 * YouTubeKidsProLane stops compilation until it gets a colour here.
 */
internal fun youTubeLaneAccent(lane: YouTubeKidsProLane): Color {
    return when (lane) {
        YouTubeKidsProLane.ALWAYS_ON -> Color(0xFF2B9DFF)
        YouTubeKidsProLane.REWARD -> Color(0xFFFFA726)
        YouTubeKidsProLane.CHORE -> Color(0xFF7CCB2B)
    }
}

/**
 * Returns the lighter partner colour of a lane, used as the gradient end and for the border of an
 * unselected card. Like youTubeLaneAccent, it must cover every lane.
 */
internal fun youTubeLaneSecondary(lane: YouTubeKidsProLane): Color {
    return when (lane) {
        YouTubeKidsProLane.ALWAYS_ON -> Color(0xFF7BD3FF)
        YouTubeKidsProLane.REWARD -> Color(0xFFFFD54F)
        YouTubeKidsProLane.CHORE -> Color(0xFFC6F04D)
    }
}

/**
 * Box children are drawn in order, so the optional yellow pill at the bottom is laid down first
 * and the full-size gradient tile is drawn over it.
 */
@Composable
fun YouTubeKidsMascotIcon(
    modifier: Modifier = Modifier,
    showCloud: Boolean = true
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The pill's width is 88% of the box, and it has no content of its own.
        if (showCloud) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(0.88f),
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFFFFD454),
                shadowElevation = 4.dp
            ) {
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(22.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF13C8C3),
                            Color(0xFF3D7BFF),
                            Color(0xFF8A5CFF)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // A 13dp yellow dot sits in the tile's top-right corner, inset by 6dp.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(13.dp),
                shape = CircleShape,
                color = Color(0xFFFFD454)
            ) {
            }
            Text(
                "KT",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                color = Snow,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws a rounded image tile for one entry. The three show flags and badgeLabel control which
 * overlays are layered over either the fetched image or the fallback.
 */
@Composable
fun YouTubeKidsThumbnail(
    title: String,
    lane: YouTubeKidsProLane,
    thumbnailUrl: String?,
    modifier: Modifier = Modifier,
    showPlayOverlay: Boolean = true,
    showTitleOverlay: Boolean = true,
    showPlayLabel: Boolean = true,
    badgeLabel: String? = null
) {
    // Holds null at first and changes when the fetch finishes, which recomposes this tile with the
    // image.
    val remoteThumbnail = rememberRemoteBitmap(thumbnailUrl)
    // Up to two initials from the title's words, "YT" when none qualify.
    val initials = remember(title) {
        // Example: "  Space Trucks-rally" splits into "", "", "Space", "Trucks", "rally". Blank
        // pieces are dropped, and the first two remaining pieces give "ST". A title such as "#1
        // hits" drops "#1" because it starts with a symbol, so it gives "H".
        title.split(' ', '-', '_')
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && it.first().isLetterOrDigit() }
            .take(2)
            .joinToString("") { segment -> segment.first().uppercase() }
            .ifBlank { "YT" }
    }

    // The clip comes before the background, so the gradient, the image and every overlay share the
    // 22dp rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    listOf(youTubeLaneAccent(lane), youTubeLaneSecondary(lane))
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The fallback below is shown while the fetch is pending, when the URL is null or blank,
        // and when loading fails.
        if (remoteThumbnail.value != null) {
            Image(
                bitmap = remoteThumbnail.value!!,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Washes the lane gradient with semi-transparent Snow so the initials circle and the
            // caption stand out.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Snow.copy(alpha = 0.34f),
                                youTubeLaneSecondary(lane).copy(alpha = 0.82f),
                                youTubeLaneAccent(lane).copy(alpha = 0.94f)
                            )
                        )
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // A 76dp near-white disc in the centre carries the initials in the lane accent
                // colour.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(76.dp),
                    shape = CircleShape,
                    color = Snow.copy(alpha = 0.88f),
                    border = BorderStroke(2.dp, Snow.copy(alpha = 0.96f))
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            initials,
                            style = MaterialTheme.typography.headlineMedium,
                            color = youTubeLaneAccent(lane),
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The fallback caption sits on a transparent-to-Ink gradient along the bottom edge
                // and is cut to two lines with an ellipsis.
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    color = Snow,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Ink.copy(alpha = 0.58f)
                                )
                            )
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Null or blank badge text draws no pill. Otherwise the pill is anchored at the
        // bottom-right, inset by 10dp.
        if (!badgeLabel.isNullOrBlank()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp),
                shape = RoundedCornerShape(999.dp),
                color = Ink.copy(alpha = 0.78f)
            ) {
                Text(
                    badgeLabel,
                    style = MaterialTheme.typography.labelMedium,
                    color = Snow,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
                )
            }
        }
        // The play pill sits at the top-right. Without the "Play" label the horizontal padding
        // shrinks from 10dp to 7dp, so the pill fits tightly around the 16dp icon.
        if (showPlayOverlay) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                shape = CircleShape,
                color = Ink.copy(alpha = 0.74f)
            ) {
                Row(
                    modifier = Modifier.padding(
                        horizontal = if (showPlayLabel) 10.dp else 7.dp,
                        vertical = 6.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.PlayArrow,
                        contentDescription = null,
                        tint = Snow,
                        modifier = Modifier.size(16.dp)
                    )
                    if (showPlayLabel) {
                        Text(
                            "Play",
                            style = MaterialTheme.typography.labelLarge,
                            color = Snow,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        // This caption uses a darker gradient (alpha 0.80) than the fallback's own caption. It is
        // drawn after the badge, so it lies over it at the bottom.
        if (showTitleOverlay) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Ink.copy(alpha = 0.80f)
                            )
                        )
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    color = Snow,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Builds a card with a 16:9 thumbnail on top and title text beneath it. `selected` changes the
 * fill, the border and the trailing icon, and `enabled` only gates the click.
 */
@Composable
fun YouTubeKidsMediaCard(
    title: String,
    creatorTitle: String,
    lane: YouTubeKidsProLane,
    thumbnailUrl: String?,
    badgeLabel: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    showCreatorTitle: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A selected card uses near-opaque Snow; an unselected one uses a fixed off-white.
    val cardColor = when {
        selected -> Snow.copy(alpha = 0.98f)
        else -> Color(0xFFFDFBF8)
    }
    // The clickable sits on the outer modifier ahead of the Card, so the whole card is the tap
    // target. With enabled = false, taps are ignored but the card looks the same. The border is
    // 2dp in the accent colour when selected and 1dp in the 55% secondary colour otherwise.
    Card(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) youTubeLaneAccent(lane) else youTubeLaneSecondary(lane).copy(alpha = 0.55f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp)
        ) {
            // All thumbnail overlays are off because the card draws the title itself. A blank
            // badgeLabel is turned into null, so the thumbnail skips the badge pill.
            YouTubeKidsThumbnail(
                title = title,
                lane = lane,
                thumbnailUrl = thumbnailUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
                showPlayOverlay = false,
                showTitleOverlay = false,
                showPlayLabel = false,
                badgeLabel = badgeLabel.takeIf { it.isNotBlank() }
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the text column all the width the trailing icon does not use,
                // so long titles ellipsize instead of pushing the icon out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleSmall,
                        color = Ink,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The creator line and its 2dp spacer appear only when the flag is set and the
                    // text is not blank.
                    if (showCreatorTitle && creatorTitle.isNotBlank()) {
                        Spacer(modifier = Modifier.size(2.dp))
                        Text(
                            creatorTitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = Cloud.copy(alpha = 0.95f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The icon has no click handler and a null contentDescription. It shows a play
                // arrow in the accent colour when selected and a grey overflow icon otherwise.
                Icon(
                    imageVector = if (selected) Icons.Rounded.PlayArrow else Icons.Rounded.MoreVert,
                    contentDescription = null,
                    tint = if (selected) youTubeLaneAccent(lane) else Ink.copy(alpha = 0.58f),
                    modifier = Modifier
                        .padding(start = 8.dp, top = 2.dp)
                        .size(18.dp)
                )
            }
        }
    }
}

/**
 * produceState is keyed on url, so a new url cancels the running load and starts another. The
 * state holder itself is not reset, so a previous bitmap stays until the new run assigns a value.
 */
@Composable
private fun rememberRemoteBitmap(url: String?): State<ImageBitmap?> {
    return produceState<ImageBitmap?>(initialValue = null, url) {
        // A null or blank url sets null right away, so the thumbnail shows its fallback and no
        // network call is made.
        if (url.isNullOrBlank()) {
            value = null
            return@produceState
        }
        // Any exception from the load becomes null here as well. loadRemoteBitmap already switches
        // to the IO dispatcher, so the outer withContext only adds a second, identical switch.
        value = runCatching {
            withContext(Dispatchers.IO) {
                loadRemoteBitmap(url)
            }
        }.getOrNull()
    }
}
