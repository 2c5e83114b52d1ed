/*
 * Reuses FileProvider unchanged under this package's own class name.
 */
package eu.dranovo.panotool

import androidx.core.content.FileProvider

class SharedFileProvider : FileProvider()
