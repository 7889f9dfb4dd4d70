/*
 * Lists four overwrite choices a download can use, with DEFAULT first.
 */
package io.github.telsaza.yukitoki.manager

public enum class OverwritePolicy {
    DEFAULT,
    FAIL_IF_EXISTS,
    REPLACE,
    RENAME_UNIQUE,
}
