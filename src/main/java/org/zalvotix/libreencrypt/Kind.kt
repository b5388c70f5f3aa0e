/*
 * Three kinds of entry: file, folder and symbolic link.
 */
package org.zalvotix.libreencrypt

enum class Kind { FILE, FOLDER, SYMLINK }
