package com.zalvovan.auth

/**
 * Whether a credential is linked to a player; Unity receives the ordinal.
 */
enum class LinkedState {
    NOT_LINKED,
    LINKED_TO_CURRENT_PLAYER,
    LINKED_TO_OTHER_PLAYER
}
