/*
 * An empty FileProvider subclass that adds nothing to the inherited content-URI file sharing.
 */
package com.syvotec;

import androidx.core.content.FileProvider;

public class UpgradeFileProvider extends FileProvider {
}
