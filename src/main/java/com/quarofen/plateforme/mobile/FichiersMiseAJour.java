/*
 * Exposes AndroidX FileProvider unchanged, under this package's own class name.
 */
package com.quarofen.plateforme.mobile;

import androidx.core.content.FileProvider;

public class FichiersMiseAJour extends FileProvider {}
