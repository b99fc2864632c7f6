/*
 * Holds a user's profile fields as mutable strings, each defaulting to empty.
 */
package com.lorranix.android.retro.dao

class UserProfile {
    var last_updated = ""
    var brand_code = ""
    var profile_first_name = ""
    var profile_last_name = ""
    var username = ""
    var email = ""
    var profile_phone = ""
    var password = ""
}
