/*
 * Checks that statuses 0 to 4 get their own label and CSS class, while 7 and -1 fall back to the
 * pending label with no class; the three arrays are read in step by index.
 */
package as.asac.newsletter.web.constants;

import org.junit.Assert;
import org.junit.Test;

public class NewsletterPortletKeysTest {

	@Test
	public void testStatusLabelsAndCssClasses() {
		int[] statuses = {0, 1, 2, 3, 4, 7, -1};
		String[] labels = {
			"status-pending", "status-sending", "status-paused",
			"status-finished", "status-scheduled", "status-pending", "status-pending"
		};
		String[] cssClasses = {
			"", "label-warning", "label-important", "label-success", "label-info", "", ""
		};

		for (int i = 0; i < statuses.length; i++) {
			Assert.assertEquals(labels[i], NewsletterPortletKeys.getStatusLabel(statuses[i]));
			Assert.assertEquals(cssClasses[i],
				NewsletterPortletKeys.getStatusCssClass(statuses[i]));
		}
	}

}
