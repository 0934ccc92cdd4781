/*
 * Gives subclasses an in-place bubble sort of a file array by ascending last-modified time.
 */
package unnamed;

import java.io.File;

abstract public class FileSorter {

	protected void sort(final File[] files) {
		for (int i = 0; i < files.length; ++i) {
			for (int j = files.length - 1; j > i; --j) {
				// Pairs that involve a null are skipped, so null entries never move from their
				// index.
				if (files[j] != null
						&& files[j - 1] != null
						&& files[j].lastModified() < files[j - 1]
								.lastModified()) {
					File temp = files[j];
					files[j] = files[j - 1];
					files[j - 1] = temp;
				}
			}
		}
	}

}
