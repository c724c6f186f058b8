/*
 * Builds the management toolbar for an admin list of entries: sort-order links, the filter menu, a
 * bulk delete action and an "add" button. The sorting links in both the filter dropdown and the
 * order toggle start from _getCurrentSortingURL, a copy of the current URL reset to the first
 * page, so other request parameters carry over. The current column and direction come from the
 * orderByCol and orderByType request parameters, which default to createDate and desc.
 */
package as.asac.newsletter.web.context;

import com.liferay.frontend.taglib.clay.servlet.taglib.display.context.SearchContainerManagementToolbarDisplayContext;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.CreationMenu;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownGroupItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItem;
import com.liferay.frontend.taglib.clay.servlet.taglib.util.DropdownItemList;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;
import java.util.Objects;

import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

public class ListToolbarDisplayContext extends
	SearchContainerManagementToolbarDisplayContext {

    public ListToolbarDisplayContext(
	    HttpServletRequest httpServletRequest,
	    LiferayPortletRequest liferayPortletRequest,
	    LiferayPortletResponse liferayPortletResponse,
	    SearchContainer<?> searchContainer) {

	super(httpServletRequest, liferayPortletRequest,
		liferayPortletResponse, searchContainer);

    }

    public String getAddButtonURL() {

	ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest
		.getAttribute(WebKeys.THEME_DISPLAY);

	// Render URL that opens the edit page on the list tab; backURL holds the page the user came
	// from so the edit page can send them back.
	PortletURL addEntryURL = liferayPortletResponse.createRenderURL();
	addEntryURL.setParameter("jspPage", "/html/admin/list/edit.jsp");
	addEntryURL.setParameter("tab", "tabList");
	addEntryURL.setParameter("backURL", themeDisplay.getURLCurrent());

	return addEntryURL.toString();
    }

    /**
     * Reads the sort column from the request, falling back to createDate when the parameter is
     * absent; the dropdown uses it to mark the active item.
     */
    public String getOrderByCol() {
	return ParamUtil.getString(httpServletRequest, "orderByCol",
		"createDate");
    }

    public String getOrderByType() {
	return ParamUtil.getString(httpServletRequest, "orderByType", "desc");
    }

    /**
     * Flips the direction: "asc" becomes "desc" and any other value, including the default "desc",
     * becomes "asc", so the first click on a fresh page sorts ascending.
     */
    public String getSortingURL() {
	PortletURL sortingURL = _getCurrentSortingURL();

	sortingURL.setParameter(
		"orderByType",
		Objects.equals(getOrderByType(), "asc") ? "desc"
			: "asc");

	return sortingURL.toString();
    }

    @Override
    public List<DropdownItem> getFilterDropdownItems() {
	return new DropdownItemList() {
	    {
		// A single labelled group holding only the order-by choices.
		addGroup(dropdownGroupItem -> {
		    dropdownGroupItem
			    .setDropdownItems(_getOrderByDropdownItems());
		    dropdownGroupItem.setLabel(LanguageUtil.get(
			    httpServletRequest, "order-by"));
		});
	    }
	};
    }

    /**
     * Three sort choices (categoryId, createDate, title); each link keeps the current URL and sets
     * only orderByCol, and an item is active when its column equals getOrderByCol().
     */
    private List<DropdownItem> _getOrderByDropdownItems() {
	return new DropdownItemList() {
	    {
		add(dropdownItem -> {
		    dropdownItem
			    .setActive("categoryId"
				    .equals(getOrderByCol()));
		    dropdownItem.setHref(
			    _getCurrentSortingURL(),
			    "orderByCol", "categoryId");
		    dropdownItem.setLabel(LanguageUtil.get(
			    httpServletRequest, "id"));
		});
		add(dropdownItem -> {
		    dropdownItem
			    .setActive("createDate"
				    .equals(getOrderByCol()));
		    dropdownItem.setHref(
			    _getCurrentSortingURL(),
			    "orderByCol", "createDate");
		    dropdownItem.setLabel(LanguageUtil.get(
			    httpServletRequest, "create-date"));
		});
		add(dropdownItem -> {
		    dropdownItem
			    .setActive("title"
				    .equals(getOrderByCol()));
		    dropdownItem.setHref(_getCurrentSortingURL(),
			    "orderByCol", "title");
		    dropdownItem.setLabel(LanguageUtil.get(httpServletRequest,
			    "name"));
		});
	    }
	};
    }

    public List<DropdownItem> getActionDropdownItems() {
	return new DropdownItemList() {
	    {
		// Bulk delete runs the namespaced JavaScript function deleteEntries(), which the page
		// rendering this toolbar has to define; as a quick action it also shows as an icon.
		add(dropdownItem -> {
		    dropdownItem
			    .setHref("javascript:" + liferayPortletResponse
				    .getNamespace() + "deleteEntries();");
		    dropdownItem.setIcon("times-circle");
		    dropdownItem.setLabel(LanguageUtil.get(
			    httpServletRequest, "delete"));
		    dropdownItem.setQuickAction(true);
		});

	    }
	};
    }

    public CreationMenu getCreationMenu() {
	return new CreationMenu() {
	    {
		// Reuses getAddButtonURL so the menu entry and any standalone add button point to the same
		// edit page.
		addPrimaryDropdownItem(dropdownItem -> {
		    dropdownItem.setHref(getAddButtonURL());
		    dropdownItem.setLabel(LanguageUtil.get(
			    httpServletRequest, "add"));
		});
	    }
	};
    }

    /**
     * Copies the current URL so existing parameters stay in the sorting links; cur is set to 0 so
     * a new sort always starts on the first page.
     */
    private PortletURL _getCurrentSortingURL() {

	PortletURL sortingURL = null;

	try {
	    sortingURL = PortletURLUtil.clone(currentURLObj,
		    liferayPortletResponse);

	    sortingURL.setParameter("cur", "0");

	} catch (Exception e) {
	    if (_log.isWarnEnabled()) {
		_log.warn(e, e);
	    }

	    // Fall back to a fresh render URL when the current URL cannot be cloned
	    sortingURL = liferayPortletResponse.createRenderURL();

	    sortingURL.setParameter("cur", "0");
	}

	return sortingURL;
    }

    /**
     * Always true, so the toolbar offers row selection, which the bulk delete action works on.
     */
    public Boolean isSelectable() {
	return true;
    }

    private static Log _log = LogFactoryUtil
	    .getLog(ListToolbarDisplayContext.class);

}
