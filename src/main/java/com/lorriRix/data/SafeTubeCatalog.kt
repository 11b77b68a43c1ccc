/*
 * Holds a fixed catalogue of suggested YouTube channels for each age band, grouped into always-on,
 * reward and chore lanes, and hands out lookups over it. Each entry is built once through
 * recommendedChannel when the file's top-level properties are first initialised, so the lane rules
 * and URL format are applied in one place. The table feeds three public readers: a flat per-band
 * channel list, grouped buckets per band, and a precomputed set of every catalogue id. Callers get
 * values mapped through copy() rather than the table's own entries, and a band with no table entry
 * yields an empty list instead of null.
 */
package com.lorriRix.data

import com.lorriRix.model.AgeBand
import com.lorriRix.model.AllowedChannel
import com.lorriRix.model.YouTubeKidsProCategory

private fun recommendedChannel(
    id: String,
    title: String,
    handle: String,
    notes: String,
    lane: YouTubeKidsProCategory,
    recommendedAgeBands: List<AgeBand>,
    sourceLabel: String,
    description: String,
    choreRewardMultiplier: Float = 1f,
): AllowedChannel = AllowedChannel(
    id = id,
    title = title,
    notes = notes,
    category = lane,
    choreRewardMultiplier = if (lane == YouTubeKidsProCategory.CHORE) {
        // For chore entries the given multiplier is kept but raised to a floor of 0.1f. So 2.5f
        // stays 2.5f, while 0f or -1f both become 0.1f. Within this table the chore multipliers
        // climb with age: 1.5f for preschool, 1.5f to 1.75f for early years, 2f to 2.5f for kids,
        // 3f for tweens and 3f to 3.5f for teens.
        choreRewardMultiplier.coerceAtLeast(0.1f)
    } else {
        // Any lane other than CHORE ignores the argument and stores exactly 1f. Passing
        // choreRewardMultiplier = 3f with lane REWARD would still produce 1f, so changing a
        // channel's lane also silently resets its multiplier.
        1f
    },
    recommendedAgeBands = recommendedAgeBands,
    sourceLabel = sourceLabel,
    description = description,
    channelUrl = "https://www.youtube.com/$handle/videos",
)

/**
 * Maps each of the five bands (PRESCHOOL, EARLY_YEARS, KIDS, TWEEN, TEEN) to three channels in
 * each of its three lanes, 45 entries in total. Every id is distinct and ends in its lane name. A
 * channel listed under more than one band gets a band-specific id, for example PBS KIDS appears as
 * "pbs-kids-always" and "pbs-kids-early-always". The map key alone decides which band's defaults
 * include an entry. recommendedAgeBands is stored data and can name bands the entry is not filed
 * under: Blippi lists KIDS but sits only under PRESCHOOL.
 */
private val ageBandYouTubeRecommendations: Map<AgeBand, AgeBandYouTubeRecommendations> = mapOf(
    AgeBand.PRESCHOOL to AgeBandYouTubeRecommendations(
        alwaysOn = listOf(
            recommendedChannel(
                id = "super-simple-songs-always",
                title = "Super Simple Songs",
                handle = "@SuperSimpleSongs",
                notes = "Songs, counting, phonics, and routines.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Trusted early years",
                description = "Songs and routines with a learning core.",
            ),
            recommendedChannel(
                id = "sesame-street-always",
                title = "Sesame Street",
                handle = "@SesameStreet",
                notes = "Early literacy, social skills, and songs.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Official channel",
                description = "Trusted preschool stories and social-emotional learning.",
            ),
            recommendedChannel(
                id = "pbs-kids-always",
                title = "PBS KIDS",
                handle = "@PBSKIDS",
                notes = "Stories, science, and calm learning.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Official channel",
                description = "Gentle educational clips for younger children.",
            ),
        ),
        reward = listOf(
            recommendedChannel(
                id = "cocomelon-reward",
                title = "CoComelon",
                handle = "@CoComelon",
                notes = "Entertainment-heavy nursery content.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL),
                sourceLabel = "Official channel",
                description = "Keep this in reward, not always-on.",
            ),
            recommendedChannel(
                id = "blippi-reward",
                title = "Blippi",
                handle = "@Blippi",
                notes = "High-energy entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Explicitly treated as reward-only.",
            ),
            recommendedChannel(
                id = "bluey-reward",
                title = "Bluey Official Channel",
                handle = "@BlueyOfficialChannel",
                notes = "Short-form story entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "A strong family-safe reward pick.",
            ),
        ),
        chore = listOf(
            recommendedChannel(
                id = "ms-rachel-chore",
                title = "Ms Rachel",
                handle = "@MsRachel",
                notes = "Speech, vocabulary, and communication-building.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL),
                sourceLabel = "Trusted early years",
                description = "A focused language-learning pick.",
                choreRewardMultiplier = 1.5f,
            ),
            recommendedChannel(
                id = "alphablocks-chore",
                title = "Alphablocks",
                handle = "@officialalphablocks",
                notes = "Structured phonics and word building.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Official channel",
                description = "Excellent for focused literacy practice.",
                choreRewardMultiplier = 1.5f,
            ),
            recommendedChannel(
                id = "numberblocks-chore",
                title = "Numberblocks",
                handle = "@Numberblocks",
                notes = "Structured counting and number sense.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Strong maths foundations presented in a very age-appropriate way.",
                choreRewardMultiplier = 1.5f,
            ),
        ),
    ),
    AgeBand.EARLY_YEARS to AgeBandYouTubeRecommendations(
        alwaysOn = listOf(
            recommendedChannel(
                id = "pbs-kids-early-always",
                title = "PBS KIDS",
                handle = "@PBSKIDS",
                notes = "Stories, science, and calm learning.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Official channel",
                description = "Parent-safe, school-aligned clips.",
            ),
            recommendedChannel(
                id = "cosmic-kids-yoga-always",
                title = "Cosmic Kids Yoga",
                handle = "@CosmicKidsYoga",
                notes = "Movement, focus, and calm regulation.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Trusted wellbeing",
                description = "Active, parent-safe movement that is fun without becoming pure entertainment.",
            ),
            recommendedChannel(
                id = "mister-maker-always",
                title = "Mister Maker",
                handle = "@MisterMaker",
                notes = "Hands-on crafts and make-and-do ideas.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Trusted creator",
                description = "Creative projects that stay constructive and age-appropriate.",
            ),
        ),
        reward = listOf(
            recommendedChannel(
                id = "bluey-early-reward",
                title = "Bluey Official Channel",
                handle = "@BlueyOfficialChannel",
                notes = "Short-form story entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Family-safe reward viewing.",
            ),
            recommendedChannel(
                id = "paw-patrol-reward",
                title = "PAW Patrol Official & Friends",
                handle = "@PAWPatrolOfficial",
                notes = "Action-oriented kids entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Reward-lane entertainment.",
            ),
            recommendedChannel(
                id = "disney-jr-reward",
                title = "Disney Jr.",
                handle = "@DisneyJunior",
                notes = "Entertainment-first clips for younger children.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Good reward content, but too entertainment-led for always-on.",
            ),
        ),
        chore = listOf(
            recommendedChannel(
                id = "alphablocks-early-chore",
                title = "Alphablocks",
                handle = "@officialalphablocks",
                notes = "Structured phonics and word building.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS),
                sourceLabel = "Official channel",
                description = "Focused literacy practice.",
                choreRewardMultiplier = 1.5f,
            ),
            recommendedChannel(
                id = "numberblocks-early-chore",
                title = "Numberblocks",
                handle = "@Numberblocks",
                notes = "Structured counting and number sense.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.PRESCHOOL, AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Focused maths foundations.",
                choreRewardMultiplier = 1.5f,
            ),
            recommendedChannel(
                id = "scratch-garden-chore",
                title = "Scratch Garden",
                handle = "@ScratchGarden",
                notes = "Direct teaching for letters, maths, grammar, and routines.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Trusted education",
                description = "A more intensive learn-first option for younger children.",
                choreRewardMultiplier = 1.75f,
            ),
        ),
    ),
    AgeBand.KIDS to AgeBandYouTubeRecommendations(
        alwaysOn = listOf(
            recommendedChannel(
                id = "natgeo-kids-always",
                title = "National Geographic Kids",
                handle = "@natgeokids",
                notes = "Animals, nature, and curiosity-led learning.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Official channel",
                description = "Fun science and animal content that still teaches.",
            ),
            recommendedChannel(
                id = "art-for-kids-hub-always",
                title = "Art for Kids Hub",
                handle = "@ArtforKidsHub",
                notes = "Guided drawing and creative projects.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS, AgeBand.TWEEN),
                sourceLabel = "Trusted creator",
                description = "Creative screen time that usually leads to doing, not just watching.",
            ),
            recommendedChannel(
                id = "minute-earth-always",
                title = "MinuteEarth",
                handle = "@MinuteEarth",
                notes = "Short science and nature explainers.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted science",
                description = "Entertaining science explainers that still feel educational.",
            ),
        ),
        reward = listOf(
            recommendedChannel(
                id = "lego-reward",
                title = "LEGO",
                handle = "@LEGO",
                notes = "Builds and branded entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Fun and safe, but still primarily a reward lane pick.",
            ),
            recommendedChannel(
                id = "wildbrain-kids-reward",
                title = "WildBrain Kids",
                handle = "@WildBrainKids",
                notes = "Trusted kids entertainment brands.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS, AgeBand.TWEEN),
                sourceLabel = "Official channel",
                description = "Better used as a treat lane than an always-on default.",
            ),
            recommendedChannel(
                id = "pokemon-kids-tv-reward",
                title = "Pokemon Kids TV",
                handle = "@PokemonKidsTV",
                notes = "Family-safe Pokemon entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN),
                sourceLabel = "Official channel",
                description = "Entertainment-first and best saved for reward time.",
            ),
        ),
        chore = listOf(
            recommendedChannel(
                id = "homeschool-pop-chore",
                title = "Homeschool Pop",
                handle = "@HomeschoolPop",
                notes = "School-style lessons across science, history, animals, and geography.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.EARLY_YEARS, AgeBand.KIDS),
                sourceLabel = "Trusted education",
                description = "Straight teaching, short lessons, and obvious learning value.",
                choreRewardMultiplier = 2f,
            ),
            recommendedChannel(
                id = "scishow-kids-chore",
                title = "SciShow Kids",
                handle = "@SciShowKids",
                notes = "Science topics and explanation-led learning.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.KIDS),
                sourceLabel = "Trusted education",
                description = "Best used as focused learning time rather than background viewing.",
                choreRewardMultiplier = 2.5f,
            ),
            recommendedChannel(
                id = "crash-course-kids-chore",
                title = "Crash Course Kids",
                handle = "@CrashCourseKids",
                notes = "Science and earth systems for school-age children.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN),
                sourceLabel = "Trusted education",
                description = "Strong fit when the goal is deeper science understanding.",
                choreRewardMultiplier = 2.5f,
            ),
        ),
    ),
    AgeBand.TWEEN to AgeBandYouTubeRecommendations(
        alwaysOn = listOf(
            recommendedChannel(
                id = "natgeo-always",
                title = "National Geographic",
                handle = "@NatGeo",
                notes = "Documentary-style science, animals, and geography.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "A strong always-on option for older children who like real-world stories.",
            ),
            recommendedChannel(
                id = "smithsonian-always",
                title = "Smithsonian Channel",
                handle = "@SmithsonianChannel",
                notes = "History, wildlife, and science features.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Documentary-style learning with broad subject coverage.",
            ),
            recommendedChannel(
                id = "smarter-every-day-always",
                title = "SmarterEveryDay",
                handle = "@smartereveryday",
                notes = "Fun engineering and curiosity videos.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted science",
                description = "High-interest science content that stays educational and approachable.",
            ),
        ),
        reward = listOf(
            recommendedChannel(
                id = "dreamworks-reward",
                title = "DreamWorksTV",
                handle = "@DreamWorksTV",
                notes = "Short entertainment features and clips.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Reward lane content for older children.",
            ),
            recommendedChannel(
                id = "wb-kids-reward",
                title = "WB Kids",
                handle = "@WBKids",
                notes = "Classic kids animation and comedy.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "A broad, safe reward channel for cartoons and comedy.",
            ),
            recommendedChannel(
                id = "mr-bean-reward",
                title = "Mr Bean",
                handle = "@MrBean",
                notes = "Classic comedy clips.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Safe entertainment, but still entertainment.",
            ),
        ),
        chore = listOf(
            recommendedChannel(
                id = "ted-ed-chore",
                title = "TED-Ed",
                handle = "@TEDEd",
                notes = "Animated explainers across science, history, and ideas.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted education",
                description = "High-value explainers that suit focused study blocks.",
                choreRewardMultiplier = 3f,
            ),
            recommendedChannel(
                id = "khan-academy-chore",
                title = "Khan Academy",
                handle = "@khanacademy",
                notes = "Academic study support and worked examples.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted education",
                description = "More like studying than browsing, which is exactly the point for chore mode.",
                choreRewardMultiplier = 3f,
            ),
            recommendedChannel(
                id = "crashcourse-chore",
                title = "CrashCourse",
                handle = "@crashcourse",
                notes = "High-density explainers for older learners.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted education",
                description = "A strong chore-lane pick when the goal is real subject learning.",
                choreRewardMultiplier = 3f,
            ),
        ),
    ),
    AgeBand.TEEN to AgeBandYouTubeRecommendations(
        alwaysOn = listOf(
            recommendedChannel(
                id = "ted-always",
                title = "TED",
                handle = "@TED",
                notes = "Talks and ideas for older teens.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Good for motivated teens who like thoughtful long-form ideas.",
            ),
            recommendedChannel(
                id = "natgeo-teen-always",
                title = "National Geographic",
                handle = "@NatGeo",
                notes = "Documentary-style science, animals, and geography.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "A strong always-on option for older children who like real-world stories.",
            ),
            recommendedChannel(
                id = "smarter-every-day-teen-always",
                title = "SmarterEveryDay",
                handle = "@smartereveryday",
                notes = "Fun engineering and curiosity videos.",
                lane = YouTubeKidsProCategory.ALWAYS_ON,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted science",
                description = "High-interest science content that stays educational and approachable.",
            ),
        ),
        reward = listOf(
            recommendedChannel(
                id = "disney-channel-reward",
                title = "Disney Channel",
                handle = "@DisneyChannel",
                notes = "Entertainment-first clips for older children.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Family-safe reward content for older children.",
            ),
            recommendedChannel(
                id = "marvel-hq-reward",
                title = "Marvel HQ",
                handle = "@MarvelHQ",
                notes = "Branded superhero entertainment.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "A classic reward-lane pick, not a default learning lane.",
            ),
            recommendedChannel(
                id = "mr-bean-teen-reward",
                title = "Mr Bean",
                handle = "@MrBean",
                notes = "Classic comedy clips.",
                lane = YouTubeKidsProCategory.REWARD,
                recommendedAgeBands = listOf(AgeBand.KIDS, AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Official channel",
                description = "Safe entertainment, but still entertainment.",
            ),
        ),
        chore = listOf(
            recommendedChannel(
                id = "crashcourse-teen-chore",
                title = "CrashCourse",
                handle = "@crashcourse",
                notes = "High-density explainers for older learners.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted education",
                description = "A strong chore-lane pick when the goal is real subject learning.",
                choreRewardMultiplier = 3f,
            ),
            recommendedChannel(
                id = "veritasium-chore",
                title = "Veritasium",
                handle = "@veritasium",
                notes = "Deep science and engineering thinking.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TWEEN, AgeBand.TEEN),
                sourceLabel = "Trusted science",
                description = "Best for older children when you want serious thinking, not light entertainment.",
                choreRewardMultiplier = 3.5f,
            ),
            recommendedChannel(
                id = "computerphile-chore",
                title = "Computerphile",
                handle = "@Computerphile",
                notes = "Computer science and internet topics.",
                lane = YouTubeKidsProCategory.CHORE,
                recommendedAgeBands = listOf(AgeBand.TEEN),
                sourceLabel = "Trusted technology",
                description = "A practical study pick for tech-curious teens.",
                choreRewardMultiplier = 3.5f,
            ),
        ),
    ),
)

/**
 * Turns a lane into a rank for sorting, with lower numbers first. Because this when is used as an
 * expression without an else branch, adding a new category value stops it compiling until the new
 * value is given a rank here.
 */
private fun laneSortOrder(category: YouTubeKidsProCategory): Int = when (category) {
    // LEARNING shares rank 0 with ALWAYS_ON, so those two lanes interleave and are ordered only by
    // title. No entry in this table uses LEARNING, but channels passed in from elsewhere may.
    YouTubeKidsProCategory.ALWAYS_ON, YouTubeKidsProCategory.LEARNING -> 0
    YouTubeKidsProCategory.REWARD -> 1
    // Chore channels rank last, after reward channels at 1.
    YouTubeKidsProCategory.CHORE -> 2
}

/**
 * Orders channels by lane rank first (always-on or learning, then reward, then chore), then by
 * title without regard to case. For example, [Numberblocks (CHORE), Bluey Official Channel
 * (REWARD), PBS KIDS (ALWAYS_ON)] comes out as PBS KIDS, Bluey Official Channel, Numberblocks.
 * Lowercasing matters because a plain string compare puts every uppercase letter before every
 * lowercase one, so "PBS KIDS" would land ahead of a title starting "Pa"; lowercased, "pa" sorts
 * before "pb". Kotlin's lowercase() does not depend on the device locale, and sortedWith is
 * stable, so equal titles in the same rank keep their input order. The input list is left
 * unchanged.
 */
internal fun sortRecommendedChannels(channels: List<AllowedChannel>): List<AllowedChannel> = channels.sortedWith(
    compareBy<AllowedChannel> { channel -> laneSortOrder(channel.category) }
        .thenBy { it.title.lowercase() },
)

/**
 * Collects the id of every channel returned by each band's channels() into one set, so callers can
 * test whether an id came from this catalogue. It is computed once, at initialisation. Kotlin
 * initialises top-level properties in declaration order within a file, so this must stay below
 * ageBandYouTubeRecommendations; moved above it, the map would still be unset when this line ran.
 * Since the table's ids are all distinct, toSet merges nothing, and the same channel filed under
 * two bands contributes two ids.
 */
val recommendedYouTubeKidsProCatalogChannelIds: Set<String> = ageBandYouTubeRecommendations.values
    .flatMap { it.channels() }
    .map { it.id }
    .toSet()

/**
 * Looks up the band, takes its channels() list, and maps each entry through copy(). The safe calls
 * let a band that is absent from the map produce an empty list instead of null. No sorting is
 * applied here, so the order is whatever channels() returns; callers that want lane order can pass
 * the result to sortRecommendedChannels.
 */
fun defaultYouTubeKidsProChannels(ageBand: AgeBand): List<AllowedChannel> = ageBandYouTubeRecommendations[ageBand]
    ?.channels()
    ?.map { it.copy() }
    .orEmpty()

/**
 * Forwards unchanged to defaultYouTubeKidsProChannels and returns the same result for the same
 * band. The annotation gives no ReplaceWith, so the IDE shows a warning at call sites but offers
 * no automatic rewrite to the new name.
 */
@Deprecated("Use defaultYouTubeKidsProChannels")
fun defaultSafeTubeChannels(ageBand: AgeBand): List<AllowedChannel> = defaultYouTubeKidsProChannels(ageBand)

/** Returns fresh copies of the grouped suggestions for an age band. */
fun recommendedYouTubeChannelBuckets(ageBand: AgeBand): List<RecommendedYouTubeChannelBucket> =
    ageBandYouTubeRecommendations[ageBand]
        ?.buckets()
        .orEmpty()
        .map { bucket ->
            bucket.copy(
                channels = bucket.channels.map(AllowedChannel::copy),
            )
        }
