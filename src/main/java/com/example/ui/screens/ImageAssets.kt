/*
 * Keeps the remote image addresses that screens use as string constants in one singleton, so each
 * screen points at the same address instead of repeating the long literal. Because each is a const
 * val, its text is inlined at every use site, so code that reads it must be recompiled after a
 * change.
 */
package com.example.ui.screens

/**
 * The object holds only constants and no state, so reading these values needs no setup and depends
 * on no order of calls.
 */
object ImageAssets {
    /**
     * Replace this string whole rather than editing parts of it, since no part is built from any
     * other value here.
     */
    const val LOGO_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuAhY_8rZenaYpPp9Mvc8Om3lyaMWGC_oPuFs_CFplySrn9AoKU54MtsNeXEDBT-b35vJHzadXIAStJsCjJR4EYM6eWsME-3SlcyqlP5Cflhf08aEAGy-yN3rJJVudOu5o24CdB1rGemIiK50iM1XaRynybk4KvOWHalpMLeLn0Jve53d6U5xpdQcwWDtLNhYxpFPVuLdiqPD1V0nRNxXd1ttWFuP6hi5qMNtEb7U2VxvFAEUaQGMeWi1Ocr1kEerdGFAjIxsi7NLbQs"

    /**
     * The three avatar constants are separate addresses, so each avatar can be changed without
     * touching the others.
     */
    const val ASSISTANT_AVATAR_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuAfSk-5fxX4i9pEwh1Dp70DY75qE0LMW292ilTt_imABxy2FJEXBmeRxIuPxlsqF_ElkmaczsxkuHjID8EednnvK7gVFdZ6UpUiL3-WKZZBW0LzxjlWUdLmvjdScnmqEvPzeJ_IhH764rWyqSLks7udXHIsEuXEjM7ycl0FPgRfK3DsepWN0YfhJr4Z0nms7F7BsCuC50zfjlAI5lIzOuHfn_63R0TROXxnD2Z14Wiuae1_vfxpV0GfgezbkMZipszRr5Cb7KMLNJYU"

    const val ANALYTICS_AVATAR_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuBj7SQuO2dtdyxGkXNENcPBQuUG1PJn7EHMNrQE6aSySW576jDUzWrVLGWWpnP-x_EosxMg5FBtTfTG5Gv8ACgzSckA-VHqgFazOquW772-wU2Si0xIEhsEurB99_nrrzAaFFrdGGYQqRdf4SFtMLl4R0Mdq1lTukKzdm03_lUixCwJYe0R81NGfUUtqgJIx2n306S_Q83-Q7Q4v8F0ObGUZXZjA0ITINQl4UGLa9a4fd4r9QMffscrWpnjB0AGW1t3lDkpXWmHRBxb"

    const val DASHBOARD_AVATAR_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuD_wa1-DzTGSccRzW0p0Cbah4dYKty7XlV54VkCACe51t_rg8ExfbdoWBeGZGcHT_WOUk-LsuWwaHsvwrIKy7ToaOD_BAkLyzVKWsGzA7T2tnom5emo-mOX7mCFUuWBOYyAB-8DXINFYFDZU0iIkMwF4-RtYtw2Ra81Ds09-QmV9Uh_xo5yuF9RD652DeXVPAt87sswM4AXHphDxe0uvVqDq26QB2iVyJbhBQFyufeTDhHXPclpOdAk6zj1VkfmN8RUYSvrJR_QGeM2"

    const val ONBOARDING_PHONE_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuDJA5MAaabYFc54wi4DSWg-59eIPYBK02kJJeK8cRWK_9jrjmjw733C40tG7iRH3oUZUO0N3GEuMFPFxQodv61_fAPA2__64U2Fvc1tkLhc7pzi9Kwp3elDpEgxkOnsx38YwFcV12-XsuLOTSZNS0cIaC-YjfpmblarocXcP05jjk7DZDwrR1sIL0b1f7teQpSug4njIhcGOi8KuNLh5-21PGNjAGVIevy8BSboG0daPPE9wIWA-ZU5oTLMFny0Sy5fPQ_DlFQ5Pvgb"

    /**
     * A const val accepts only compile-time String values, so an address built at runtime would
     * need a plain val instead.
     */
    const val RECEIPT_URL =
        "https://lh3.googleusercontent.com/aida-public/AB6AXuA4kVXM65rsYAD2OsQPp7TEc0sau3yDNyLGNZ1Yjh-uABXWIWc957T4pkFylKupc66PhNQh8znA5jaVIDxs-LbuuqED82ppzxlSeVUjAa7J2XthEHA9drZnTWKmWusCZoqMqxgrXsJr1l4RRfRB7ygwQ0qRTp3YJAxkF_E5nCwAFJKu-ZAd0UC8YJ2ihscLLL5L8DZ_o13vQDEIi16Rg-tQ9RM7WgezNvWgLQpihxtV_2vzwoEzARvi9syknNQRzPBSCYP2ymAhyhcF"

}
