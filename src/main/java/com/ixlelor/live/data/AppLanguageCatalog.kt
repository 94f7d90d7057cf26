package com.ixlelor.live.data

/**
 * Lookups match tags exactly and case-sensitively: "TR", "tr-TR" and null all give null. Tags must
 * stay unique, since only the first match is returned.
 */
object AppLanguageCatalog {
    /** Uygulamanın desteklediği diller. */
    val supported: List<AppLanguage> =
        listOf(
            AppLanguage("tr", "Türkçe"),
            AppLanguage("en", "English"),
            AppLanguage("az", "Azərbaycanca"),
            AppLanguage("kk", "Қазақша"),
            AppLanguage("ky", "Кыргызча"),
            AppLanguage("tk", "Türkmençe"),
            AppLanguage("tt", "Татарча"),
            AppLanguage("ug", "ئۇيغۇرچە"),
            AppLanguage("uz", "Oʻzbekcha"),
        )

    /** Verilen etiket desteklenen listedeyse onu, değilse null döner. */
    fun normalize(tag: String?): String? = supported.firstOrNull { it.tag == tag }?.tag

    /** Etiket listede varsa dilin o dildeki yazılı adı, yoksa null. */
    fun nativeName(tag: String?): String? = supported.firstOrNull { it.tag == tag }?.nativeName
}
