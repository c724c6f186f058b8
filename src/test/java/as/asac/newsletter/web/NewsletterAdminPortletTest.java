/*
 * Drives the deployed admin portlet through action and render calls and checks what each render
 * leaves on the request: the row names, the total and the first breadcrumb title. Actions add or
 * remove bulletins and lists. _rowIds carries the id of the last row of the latest render into the
 * next remove action, so each test's call order matters.
 */
package as.asac.newsletter.web;

import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.standin.PortalStandIn;
import as.asac.newsletter.standin.PortletStandIn;
import as.asac.newsletter.web.constants.NewsletterPortletKeys;

import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.servlet.taglib.ui.BreadcrumbEntry;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletRequest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NewsletterAdminPortletTest {

	@Before
	public void setUp() throws Exception {
		PortalStandIn.start();

		_companyId = PortalStandIn.addCompany("http://a.com");
		_plid = PortalStandIn.addLayout(20121, false, "portlet");
		_portlet = PortletStandIn.deploy(NewsletterAdminPortlet.class.getName());
	}

	@Test
	public void testBulletinsTab() throws Exception {
		for (String name : new String[] {"b", "c", "a"}) {
			_call(ActionRequest.ACTION_NAME, NewsletterPortletKeys.ACTION_UPDATE_BULLETIN, "name", name);

			// The 2 ms pause gives each bulletin a later createDate, so the default
			// createDate-descending order is a, c, b.
			Thread.sleep(2);
		}

		Assert.assertEquals("[a, c, b] of 3 in Bulletins", _render());
		// Ascending ids follow the adding order b, c, a.
		Assert.assertEquals("[b, c, a] of 3 in Bulletins", _render("orderByCol", "bulletinId", "orderByType", "asc"));
		Assert.assertEquals("[a, b, c] of 3 in Bulletins", _render("orderByCol", "name", "orderByType", "asc"));
		// A column outside the sortable ones leaves the default order; its last row, b, is what
		// _rowIds holds for the remove below.
		Assert.assertEquals("[a, c, b] of 3 in Bulletins", _render("orderByCol", "name;drop table x"));

		_call(ActionRequest.ACTION_NAME, NewsletterPortletKeys.ACTION_REMOVE_BULLETIN, "rowIds", _rowIds);

		Assert.assertEquals("[a, c] of 2 in Bulletins", _render());
	}

	@Test
	public void testListsTab() throws Exception {
		Assert.assertEquals("[] of 0 in Lists", _render("tab", NewsletterPortletKeys.TAB_LIST));

		for (String name : new String[] {"Members", "Partners", "Press", "Friends"}) {
			_call(ActionRequest.ACTION_NAME, NewsletterPortletKeys.ACTION_UPDATE_LIST, "name", name);

			Thread.sleep(2);
		}

		// By default lists come newest first, the reverse of their adding order.
		Assert.assertEquals(
			"[Friends, Press, Partners, Members] of 4 in Lists", _render("tab", NewsletterPortletKeys.TAB_LIST));
		// Title ascending is Friends, Members, Partners, Press; with delta 2, page 2 holds the
		// last two, while the total stays 4.
		Assert.assertEquals("[Partners, Press] of 4 in Lists", _render(
				"tab", NewsletterPortletKeys.TAB_LIST, "orderByCol", "title", "orderByType", "asc",
				"delta", "2", "cur", "2"));
		// Keywords match ignoring case, so ERS finds Members and Partners, a total of 2; with
		// delta 1 only Partners shows, and its id goes to _rowIds.
		Assert.assertEquals("[Partners] of 2 in Lists",
			_render("tab", NewsletterPortletKeys.TAB_LIST, "keywords", "ERS", "orderByCol", "title",
				"delta", "1"));

		// Removes Partners, leaving Members as the only match for ers.
		_call(ActionRequest.ACTION_NAME, NewsletterPortletKeys.ACTION_REMOVE_LIST, "rowIds", _rowIds);

		Assert.assertEquals(
			"[Members] of 1 in Lists", _render("tab", NewsletterPortletKeys.TAB_LIST, "keywords", "ers"));
	}

	private PortletRequest _call(String... parameters) throws Exception {
		Map<String, String[]> parameterMap = new HashMap<>();

		// Parameters are name, value pairs, so their count must be even; each value becomes a
		// one-element array.
		for (int i = 0; i < parameters.length; i += 2) {
			parameterMap.put(parameters[i], new String[] {parameters[i + 1]});
		}

		return PortletStandIn.call(_portlet,
			parameterMap.containsKey(ActionRequest.ACTION_NAME) ? PortletRequest.ACTION_PHASE :
				PortletRequest.RENDER_PHASE, _companyId, _plid, parameterMap);
	}

	private String _render(String... parameters) throws Exception {
		PortletRequest portletRequest = _call(parameters);

		SearchContainer<?> searchContainer = (SearchContainer<?>)portletRequest.getAttribute(
			"searchContainer");
		List<Object> names = new ArrayList<>();

		for (Object row : searchContainer.getResults()) {
			names.add(BeanPropertiesUtil.getObjectSilent(row, "name"));

			// Keeps only the last row's id: bulletinId for a bulletin, categoryId for a list.
			_rowIds = String.valueOf(BeanPropertiesUtil.getObjectSilent(
					row, (row instanceof Bulletin) ? "bulletinId" : "categoryId"));
		}

		List<BreadcrumbEntry> breadcrumbEntries =
			(List<BreadcrumbEntry>)PortalUtil.getHttpServletRequest(
				portletRequest).getAttribute(WebKeys.PORTLET_BREADCRUMBS);

		return names + " of " + searchContainer.getTotal() + " in " +
			breadcrumbEntries.get(0).getTitle();
	}

	private long _companyId;
	private long _plid;
	private GenericPortlet _portlet;
	private String _rowIds;

}
