/*
 * Names four access categories for apps: always on, reward, chore and blocked.
 */
package com.lorriRix.model

enum class AppAccessCategory { ALWAYS_ON, REWARD, CHORE, BLOCKED }
