/*
 * Maps an item's name and folder flag to a display family that carries a French label, an icon
 * resource and a light and dark pair of background and foreground colours. It also holds stateless
 * helpers that render sizes, dates, storage usage, initials, storage tree ids and item counts as
 * French text. These helpers use fixed unit and month tables, and use Locale.FRANCE only where a
 * decimal comma or zero padding is needed. The date formatter takes the current time as a
 * parameter, and its one-argument overload supplies the system zone's current time.
 */
package cloud.ixvoro.drive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/** Label, icon and light and dark colours of each supported item family. */
enum FileKind {
    /**
     * The four ARGB values follow the constructor order: light background, light foreground, dark
     * background, dark foreground. VIDEO and AUDIO share one palette, and ARCHIVE, CODE and FILE
     * share another, so those kinds differ only by label and icon.
     */
    FOLDER("Dossier", R.drawable.ic_folder, 0xFFFEF3C7, 0xFFB45309, 0xFF3A2A0C, 0xFFFBBF24),
    IMAGE("Image", R.drawable.ic_image, 0xFFFCE7F3, 0xFFBE185D, 0xFF3B1129, 0xFFF472B6),
    VIDEO("Vidéo", R.drawable.ic_video, 0xFFEDE9FE, 0xFF6D28D9, 0xFF2A1F4D, 0xFFA78BFA),
    AUDIO("Audio", R.drawable.ic_audio, 0xFFEDE9FE, 0xFF6D28D9, 0xFF2A1F4D, 0xFFA78BFA),
    PDF("PDF", R.drawable.ic_pdf, 0xFFFEE2E2, 0xFFB91C1C, 0xFF3D1515, 0xFFF87171),
    TEXT("Document", R.drawable.ic_text, 0xFFDBEAFE, 0xFF1D4ED8, 0xFF14264D, 0xFF60A5FA),
    SHEET("Feuille de calcul", R.drawable.ic_sheet, 0xFFDCFCE7, 0xFF15803D, 0xFF0F3320, 0xFF4ADE80),
    SLIDES("Présentation", R.drawable.ic_slides, 0xFFFFEDD5, 0xFFC2410C, 0xFF3D2210, 0xFFFB923C),
    ARCHIVE("Archive", R.drawable.ic_archive, 0xFFE2E8F0, 0xFF334155, 0xFF253041, 0xFFCBD5E1),
    CODE("Code", R.drawable.ic_code, 0xFFE2E8F0, 0xFF334155, 0xFF253041, 0xFFCBD5E1),
    FILE("Fichier", R.drawable.ic_file, 0xFFE2E8F0, 0xFF334155, 0xFF253041, 0xFFCBD5E1);

    final String label;
    final int icon;
    private final int lightBg, lightFg, darkBg, darkFg;

    FileKind(String label, int icon, int lightBg, int lightFg, int darkBg, int darkFg) {
        this.label = label;
        this.icon = icon;
        this.lightBg = lightBg;
        this.lightFg = lightFg;
        this.darkBg = darkBg;
        this.darkFg = darkFg;
    }

    /**
     * Callers pass whether the dark theme is active; the two methods return matching halves of the
     * same pair.
     */
    int background(boolean dark) { return dark ? darkBg : lightBg; }
    int foreground(boolean dark) { return dark ? darkFg : lightFg; }

    /** French decimal size units and date labels, independent of the phone locale. */
    private static final String[] UNITS = {"o", "Ko", "Mo", "Go", "To"};
    private static final String[] MONTHS = {
            "janv.", "févr.", "mars", "avr.", "mai", "juin",
            "juil.", "août", "sept.", "oct.", "nov.", "déc."
    };

    /** Resolves the file family from the extension. */
    static FileKind of(String name, boolean folder) {
        if (folder) return FOLDER;
        // A null name is treated as empty, so it ends up as FILE.
        String lower = name == null ? "" : name;
        // Only the last suffix counts, so "backup.tar.gz" gives "gz" and resolves to ARCHIVE. A
        // name with no dot or ending in a dot gives an empty extension and resolves to FILE.
        int dot = lower.lastIndexOf('.');
        // Lowercasing with Locale.ROOT lets "PHOTO.JPG" match "jpg" whatever the device's locale
        // rules are.
        String extension = dot < 0 ? "" : lower.substring(dot + 1).toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "svg", "avif", "tif", "tiff" -> IMAGE;
            case "mp4", "webm", "mov", "mkv", "avi" -> VIDEO;
            case "mp3", "m4a", "wav", "ogg", "oga", "flac" -> AUDIO;
            case "pdf" -> PDF;
            case "doc", "docx", "md", "txt", "rtf", "odt" -> TEXT;
            case "xls", "xlsx", "csv", "ods" -> SHEET;
            case "ppt", "pptx", "key", "odp" -> SLIDES;
            case "zip", "tar", "gz", "7z", "rar" -> ARCHIVE;
            case "json", "xml", "yml", "yaml", "js", "ts", "css", "html", "htm", "rs", "py", "sh" -> CODE;
            default -> FILE;
        };
    }

    /** Formats bytes with the native French technical convention. */
    static String bytes(long size) {
        // Negative sizes render as an em dash.
        if (size < 0) return "—";
        double value = size;
        int unit = 0;
        // Sizes are divided in steps of 1000 up to the last unit, "To", so larger values stay in
        // To with bigger numbers. For example, 1 500 000 gives 1.5 with unit 2.
        while (value >= 1000 && unit < UNITS.length - 1) { value /= 1000; unit++; }
        // Scaled values from 99.95 upward are rounded to whole numbers, so they take the integer
        // branch below.
        if (unit > 0 && value >= 99.95) value = Math.round(value);
        // Plain bytes and values of 100 or more print without decimals. Other values get one
        // decimal with a French comma, so 1 234 becomes "1,2 Ko".
        String formatted = unit == 0 || value >= 100
                ? String.valueOf(Math.round(value))
                : String.format(Locale.FRANCE, "%.1f", value);
        // Drops a zero decimal, so 2 000 shows "2 Ko" rather than "2,0 Ko".
        if (formatted.endsWith(",0")) formatted = formatted.substring(0, formatted.length() - 2);
        // The non-breaking space keeps the number and its unit on the same line.
        return formatted + "\u00A0" + UNITS[unit];
    }

    /** Produces a humane French date without delegating to locale-specific APIs. */
    static String date(String iso, ZonedDateTime now) {
        if (iso == null || iso.isEmpty()) return "";
        ZonedDateTime parsed;
        try {
            // The value is parsed first as an instant, then as an offset date-time if that throws,
            // and any other text returns "". Both results are moved into now's zone so that the
            // "today" and "yesterday" checks use the viewer's calendar.
            parsed = Instant.parse(iso).atZone(now.getZone());
        } catch (RuntimeException firstError) {
            try {
                parsed = OffsetDateTime.parse(iso).atZoneSameInstant(now.getZone());
            } catch (RuntimeException secondError) {
                return "";
            }
        }
        LocalDate day = parsed.toLocalDate();
        LocalDate today = now.toLocalDate();
        if (day.equals(today)) {
            // A time from today shows as a 24-hour "HH:mm" with zero padding.
            return String.format(Locale.FRANCE, "%02d:%02d", parsed.getHour(), parsed.getMinute());
        }
        if (day.equals(today.minusDays(1))) return "Hier";
        // getMonthValue runs from 1 to 12, hence the minus one. The year is appended only when it
        // differs from now's year.
        String label = parsed.getDayOfMonth() + " " + MONTHS[parsed.getMonthValue() - 1];
        return parsed.getYear() == now.getYear() ? label : label + " " + parsed.getYear();
    }

    static String date(String iso) {
        return date(iso, ZonedDateTime.now(ZoneId.systemDefault()));
    }

    static String usage(long used, long quota) {
        // A quota of zero or less shows only the used amount with "utilisés".
        return quota > 0 ? bytes(used) + " sur " + bytes(quota) : bytes(used) + " utilisés";
    }

    /** Builds one or two initials from an account display name or email address. */
    static String initials(String source) {
        if (source == null || source.trim().isEmpty()) return "?";
        String trimmed = source.trim();
        int at = trimmed.indexOf('@');
        // For an email address, only the part before '@' is used, with dots turned into spaces, so
        // "jean.dupont@…" gives "JD". An '@' at index 0 is not treated as an email separator.
        String name = at > 0 ? trimmed.substring(0, at).replace('.', ' ') : trimmed;
        String[] words = name.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                // The check counts UTF-16 chars, so one supplementary code point already reaches
                // the limit.
                if (out.length() >= 2) break;
            }
        }
        return out.length() == 0 ? "?" : out.toString();
    }

    /**
     * Returns the text after the first colon. "primary:Documents" gives "Documents", "primary:"
     * gives "Stockage interne", "usb:" gives "usb", and an id without a colon is returned whole.
     */
    static String tree(String id) {
        if (id == null || id.isEmpty()) return "";
        int colon = id.indexOf(':');
        String name = colon < 0 ? id : id.substring(colon + 1);
        if (!name.isEmpty()) return name;
        if (id.startsWith("primary")) return "Stockage interne";
        return id.substring(0, Math.max(0, colon));
    }

    /**
     * Zero and one take the singular form, so "0 élément" and "1 élément"; any count above one
     * takes the plural.
     */
    static String count(int n) { return n + (n > 1 ? " éléments" : " élément"); }
}
