package gartario.app.kobo.data

import java.util.Locale

/** ¥ + 3桁区切り。0 以下は「—」。 */
fun formatPrice(price: Int): String =
    if (price > 0) "\u00A5" + "%,d".format(Locale.JAPAN, price) else "\u2014"
