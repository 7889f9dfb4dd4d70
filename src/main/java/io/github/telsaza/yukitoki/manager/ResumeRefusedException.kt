/*
 * Signals that the server rejected the byte range requested to resume.
 */
package io.github.telsaza.yukitoki.manager

internal class ResumeRefusedException : RuntimeException("Server refused the resume range")
