/*
 * Holds a fixed, in-memory catalog of emoji and filters it by free-text queries. Each entry pairs
 * an emoji with a display label and a lowercase search string. Entries are built through
 * makeEntry, which folds the label and aliases into searchText. The resulting list is deduplicated
 * by emoji string when the object is first used. search turns a query into lowercase terms and
 * keeps the entries whose searchText contains every term, in catalog order. Nothing changes after
 * initialisation, so all and search can be read or called in any order.
 */
package net.galdavo.greywall

import java.util.Locale

/**
 * As a Kotlin object, the catalog is built the first time any member is touched and is then shared
 * by every caller. The list keeps declaration order. distinctBy compares the exact emoji string,
 * so two entries that differed only by a variation selector would both stay. The zipper-mouth
 * character, which appears twice, keeps only its first label and aliases.
 */
object EmojiCatalog {
    // Duplicate emoji are dropped, keeping the first entry.
    val all: List<EmojiEntry> = listOf(
        makeEntry("😀", "Grinning face", "happy smile"),
        makeEntry("😃", "Smiling face with big eyes", "happy smile"),
        makeEntry("😄", "Smiling face with eyes", "happy smile"),
        makeEntry("😁", "Beaming face", "happy grin"),
        makeEntry("😆", "Laughing face", "laugh happy"),
        makeEntry("😅", "Grinning face with sweat", "relief laugh"),
        makeEntry("😂", "Face with tears of joy", "laugh crying"),
        makeEntry("🤣", "Rolling on the floor laughing", "laugh"),
        makeEntry("🙂", "Slightly smiling face", "smile"),
        makeEntry("😉", "Winking face", "wink"),
        makeEntry("😊", "Smiling face", "happy blush"),
        makeEntry("😇", "Smiling face with halo", "angel"),
        makeEntry("🥰", "Smiling face with hearts", "love"),
        makeEntry("😍", "Heart eyes", "love favorite"),
        makeEntry("😘", "Face blowing a kiss", "kiss love"),
        makeEntry("😗", "Kissing face", "kiss"),
        makeEntry("😙", "Kissing smiling eyes", "kiss"),
        makeEntry("😚", "Kissing closed eyes", "kiss"),
        makeEntry("😋", "Face savoring food", "yum"),
        makeEntry("😛", "Face with tongue", "playful"),
        makeEntry("😜", "Winking tongue face", "playful"),
        makeEntry("🤪", "Zany face", "silly"),
        makeEntry("😝", "Squinting tongue face", "playful"),
        makeEntry("🤑", "Money mouth face", "money"),
        makeEntry("🤗", "Hugging face", "hug"),
        makeEntry("🤭", "Face with hand over mouth", "oops"),
        makeEntry("🤫", "Shushing face", "quiet"),
        makeEntry("🤔", "Thinking face", "think"),
        makeEntry("🤐", "Zipper mouth face", "secret"),
        makeEntry("🤨", "Face with raised eyebrow", "skeptical"),
        makeEntry("😐", "Neutral face", "blank"),
        makeEntry("😑", "Expressionless face", "blank"),
        makeEntry("😶", "Face without mouth", "quiet"),
        makeEntry("🙄", "Face with rolling eyes", "eyeroll"),
        makeEntry("😏", "Smirking face", "smirk"),
        makeEntry("😣", "Persevering face", "strained"),
        makeEntry("😥", "Sad but relieved face", "sad"),
        makeEntry("😮", "Face with open mouth", "surprise"),
        makeEntry("🤐", "Zipped mouth face", "quiet"),
        makeEntry("😯", "Hushed face", "surprise"),
        makeEntry("😪", "Sleepy face", "tired"),
        makeEntry("😫", "Tired face", "tired"),
        makeEntry("🥱", "Yawning face", "tired"),
        makeEntry("😴", "Sleeping face", "sleep"),
        makeEntry("😌", "Relieved face", "calm"),
        makeEntry("😒", "Unamused face", "annoyed"),
        makeEntry("😓", "Downcast face with sweat", "sad"),
        makeEntry("😔", "Pensive face", "sad"),
        makeEntry("😕", "Confused face", "confused"),
        makeEntry("🙃", "Upside down face", "silly"),
        makeEntry("🫠", "Melting face", "overwhelmed"),
        makeEntry("😲", "Astonished face", "surprised"),
        makeEntry("☹️", "Frowning face", "sad"),
        makeEntry("🙁", "Slightly frowning face", "sad"),
        makeEntry("😖", "Confounded face", "sad"),
        makeEntry("😞", "Disappointed face", "sad"),
        makeEntry("😟", "Worried face", "sad"),
        makeEntry("😤", "Face with steam", "angry"),
        makeEntry("😢", "Crying face", "sad tear"),
        makeEntry("😭", "Loudly crying face", "sad sob"),
        makeEntry("😦", "Frowning open mouth", "sad"),
        makeEntry("😧", "Anguished face", "sad"),
        makeEntry("😨", "Fearful face", "scared"),
        makeEntry("😩", "Weary face", "tired sad"),
        makeEntry("🤯", "Exploding head", "shocked"),
        makeEntry("😬", "Grimacing face", "awkward"),
        makeEntry("😰", "Anxious face with sweat", "worried"),
        makeEntry("😱", "Screaming face", "scared"),
        makeEntry("🥵", "Hot face", "hot"),
        makeEntry("🥶", "Cold face", "cold"),
        makeEntry("😳", "Flushed face", "embarrassed"),
        makeEntry("🤮", "Vomiting face", "sick"),
        makeEntry("🤧", "Sneezing face", "sick"),
        makeEntry("😷", "Face with mask", "sick"),
        makeEntry("🤒", "Face with thermometer", "sick"),
        makeEntry("🤕", "Face with bandage", "hurt"),
        makeEntry("😎", "Smiling face with sunglasses", "cool"),
        makeEntry("🥳", "Partying face", "party celebrate"),
        makeEntry("😡", "Pouting face", "angry"),
        makeEntry("😠", "Angry face", "mad"),
        makeEntry("👍", "Thumbs up", "yes approve like"),
        makeEntry("👎", "Thumbs down", "no reject dislike"),
        makeEntry("👌", "OK hand", "ok yes"),
        makeEntry("✌️", "Victory hand", "peace"),
        makeEntry("🤞", "Crossed fingers", "hope luck"),
        makeEntry("🤟", "Love you gesture", "love"),
        makeEntry("🤘", "Rock hand", "music"),
        makeEntry("🤙", "Call me hand", "phone"),
        makeEntry("👈", "Pointing left", "left"),
        makeEntry("👉", "Pointing right", "right"),
        makeEntry("👆", "Pointing up", "up"),
        makeEntry("👇", "Pointing down", "down"),
        makeEntry("☝️", "Index pointing up", "up"),
        makeEntry("✋", "Raised hand", "stop"),
        makeEntry("🤚", "Raised back of hand", "stop"),
        makeEntry("🖐️", "Hand with fingers splayed", "hand"),
        makeEntry("🖖", "Vulcan salute", "hello"),
        makeEntry("👋", "Waving hand", "hello bye"),
        makeEntry("🤝", "Handshake", "deal"),
        makeEntry("🙏", "Folded hands", "thanks please pray"),
        makeEntry("✍️", "Writing hand", "write"),
        makeEntry("💪", "Flexed biceps", "strong"),
        makeEntry("👏", "Clapping hands", "applause"),
        makeEntry("🙌", "Raising hands", "celebrate"),
        makeEntry("👐", "Open hands", "open"),
        makeEntry("❤️", "Red heart", "love"),
        makeEntry("🧡", "Orange heart", "love"),
        makeEntry("💛", "Yellow heart", "love"),
        makeEntry("💚", "Green heart", "love"),
        makeEntry("💙", "Blue heart", "love"),
        makeEntry("💜", "Purple heart", "love"),
        makeEntry("🖤", "Black heart", "love"),
        makeEntry("🤍", "White heart", "love"),
        makeEntry("🤎", "Brown heart", "love"),
        makeEntry("💔", "Broken heart", "sad love"),
        makeEntry("❣️", "Heart exclamation", "love"),
        makeEntry("💕", "Two hearts", "love"),
        makeEntry("💞", "Revolving hearts", "love"),
        makeEntry("💓", "Beating heart", "love"),
        makeEntry("💗", "Growing heart", "love"),
        makeEntry("💖", "Sparkling heart", "love"),
        makeEntry("💘", "Heart with arrow", "love"),
        makeEntry("💝", "Heart with ribbon", "gift love"),
        makeEntry("💯", "Hundred points", "perfect"),
        makeEntry("💢", "Anger symbol", "angry"),
        makeEntry("💥", "Collision", "boom"),
        makeEntry("💫", "Dizzy", "star"),
        makeEntry("💦", "Sweat droplets", "water"),
        makeEntry("💨", "Dash", "fast"),
        makeEntry("💤", "Zzz", "sleep"),
        makeEntry("👀", "Eyes", "look"),
        makeEntry("🔥", "Fire", "hot lit"),
        makeEntry("✨", "Sparkles", "shine"),
        makeEntry("⭐", "Star", "favorite"),
        makeEntry("🌟", "Glowing star", "favorite"),
        makeEntry("⚡", "High voltage", "fast"),
        makeEntry("☀️", "Sun", "weather"),
        makeEntry("🌙", "Moon", "night"),
        makeEntry("☁️", "Cloud", "weather"),
        makeEntry("☔", "Umbrella with rain", "weather"),
        makeEntry("❄️", "Snowflake", "cold"),
        makeEntry("🌈", "Rainbow", "color"),
        makeEntry("🍕", "Pizza", "food"),
        makeEntry("🍔", "Burger", "food"),
        makeEntry("🍟", "Fries", "food"),
        makeEntry("🌮", "Taco", "food"),
        makeEntry("🍣", "Sushi", "food"),
        makeEntry("🍩", "Doughnut", "food"),
        makeEntry("🍪", "Cookie", "food"),
        makeEntry("🎂", "Birthday cake", "birthday"),
        makeEntry("☕", "Hot beverage", "coffee"),
        makeEntry("🍺", "Beer mug", "drink"),
        makeEntry("🍷", "Wine glass", "drink"),
        makeEntry("⚽", "Soccer ball", "sports"),
        makeEntry("🏀", "Basketball", "sports"),
        makeEntry("🏈", "Football", "sports"),
        makeEntry("⚾", "Baseball", "sports"),
        makeEntry("🎮", "Video game", "game"),
        makeEntry("🎲", "Game die", "game"),
        makeEntry("🎧", "Headphones", "music audio"),
        makeEntry("🎵", "Musical note", "music"),
        makeEntry("🎤", "Microphone", "music"),
        makeEntry("🎬", "Clapper board", "video movie"),
        makeEntry("📷", "Camera", "photo image"),
        makeEntry("📎", "Paperclip", "attach attachment"),
        makeEntry("📌", "Pushpin", "pin"),
        makeEntry("📍", "Round pushpin", "location"),
        makeEntry("📅", "Calendar", "date"),
        makeEntry("⏰", "Alarm clock", "time"),
        makeEntry("☎️", "Telephone", "phone"),
        makeEntry("📱", "Mobile phone", "phone"),
        makeEntry("💻", "Laptop", "computer"),
        makeEntry("⌨️", "Keyboard", "type"),
        makeEntry("🖨️", "Printer", "print"),
        makeEntry("💡", "Light bulb", "idea"),
        makeEntry("🔒", "Locked", "lock"),
        makeEntry("🔓", "Unlocked", "unlock"),
        makeEntry("🔑", "Key", "key"),
        makeEntry("🔍", "Magnifying glass", "search"),
        makeEntry("✅", "Check mark button", "yes done ok"),
        makeEntry("☑️", "Check box", "done"),
        makeEntry("❌", "Cross mark", "no cancel"),
        makeEntry("⭕", "Hollow red circle", "circle"),
        makeEntry("⚠️", "Warning", "alert caution"),
        makeEntry("🚫", "Prohibited", "blocked no"),
        makeEntry("⬆️", "Up arrow", "up"),
        makeEntry("⬇️", "Down arrow", "down"),
        makeEntry("⬅️", "Left arrow", "left"),
        makeEntry("➡️", "Right arrow", "right"),
        makeEntry("↩️", "Right arrow curving left", "reply"),
        makeEntry("↪️", "Left arrow curving right", "forward"),
        makeEntry("🎉", "Party popper", "party celebrate"),
        makeEntry("🎊", "Confetti ball", "party celebrate"),
        makeEntry("🎁", "Wrapped gift", "gift present"),
        makeEntry("🏆", "Trophy", "winner"),
        makeEntry("🥇", "First place medal", "winner"),
        makeEntry("🚗", "Car", "travel"),
        makeEntry("✈️", "Airplane", "travel"),
        makeEntry("🚀", "Rocket", "launch"),
        makeEntry("🏠", "House", "home"),
        makeEntry("🏢", "Office building", "work"),
        makeEntry("🇺🇸", "Flag United States", "usa america"),
        makeEntry("🇨🇦", "Flag Canada", "canada"),
        makeEntry("🇬🇧", "Flag United Kingdom", "uk britain"),
        makeEntry("0️⃣", "Zero keycap", "number"),
        makeEntry("1️⃣", "One keycap", "number"),
        makeEntry("2️⃣", "Two keycap", "number"),
        makeEntry("3️⃣", "Three keycap", "number"),
        makeEntry("4️⃣", "Four keycap", "number"),
        makeEntry("5️⃣", "Five keycap", "number"),
        makeEntry("6️⃣", "Six keycap", "number"),
        makeEntry("7️⃣", "Seven keycap", "number"),
        makeEntry("8️⃣", "Eight keycap", "number"),
        makeEntry("9️⃣", "Nine keycap", "number")
    ).distinctBy { it.emoji }

    /**
     * Returns every entry whose searchText contains each whitespace-separated query term,
     * case-insensitively. Terms are ANDed, not ORed: "happy smile" matches the grinning face but
     * "happy sad" matches nothing. Matching is substring-based on searchText, so "hot" matches "Hot
     * face", "Hot beverage" and "photo image", because each term may fall inside a longer word.
     */
    fun search(query: String): List<EmojiEntry> {
        // The query is lowercased with the same Locale.US used for searchText, so both sides are
        // case-folded alike whatever the device locale is. Splitting on runs of whitespace turns
        // leading or trailing spaces into empty pieces, which the blank filter removes. For
        // example, "  Happy   SMILE " becomes ["", "happy", "smile", ""] and then ["happy",
        // "smile"]. Because terms never contain whitespace, a multi-word phrase is matched word by
        // word and not as one substring.
        val normalized = query
            .lowercase(Locale.US)
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // A query that is empty or only whitespace leaves no terms, and this returns the whole
        // catalog itself. Without the guard the result would still hold every entry, because all
        // over an empty term list is true, but it would be a freshly filtered copy.
        if (normalized.isEmpty()) return all

        // An entry passes only if every term is a substring of its searchText, so results keep
        // catalog order and the work grows with entries times terms. The emoji character itself is
        // not part of searchText. A query made only of an emoji, such as "🔥", therefore matches
        // nothing unless those characters appear in some label or alias. Duplicate terms are
        // harmless, since each is checked on its own.
        return all.filter { entry ->
            normalized.all { term -> entry.searchText.contains(term) }
        }
    }

    /**
     * searchText joins the label and aliases with one space and lowercases the whole string. For
     * example, "Thumbs up" with "yes approve like" becomes "thumbs up yes approve like", so words
     * from both parts are searchable. With the default empty aliases the text ends in a trailing
     * space, which no term can match because terms never contain whitespace.
     */
    private fun makeEntry(emoji: String, label: String, aliases: String = ""): EmojiEntry {
        // The label keeps its original casing for display, while only searchText is lowercased, so
        // callers show label and match against searchText.
        return EmojiEntry(
            emoji = emoji,
            label = label,
            searchText = "$label $aliases".lowercase(Locale.US)
        )
    }
}
