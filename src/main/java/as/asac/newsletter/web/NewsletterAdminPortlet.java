/*
 * Serves the admin view of a site's newsletter. render chooses the tab from the tab parameter and
 * builds that tab's search container and management toolbar context. It stores both as request
 * attributes and adds a breadcrumb entry before the view template runs. MVCPortlet calls the
 * public action methods by action name; they change the bulletins or lists of the scope site, and
 * the next render reads them again. Activation first creates any missing tables.
 */
package as.asac.newsletter.web;

import as.asac.newsletter.model.Addresse;
import as.asac.newsletter.model.Bulletin;
import as.asac.newsletter.service.BulletinLocalServiceUtil;
import as.asac.newsletter.service.NewsletterTables;
import as.asac.newsletter.web.constants.NewsletterPortletKeys;
import as.asac.newsletter.web.context.BulletinToolbarDisplayContext;
import as.asac.newsletter.web.context.ListDisplayContext;
import as.asac.newsletter.web.context.ListToolbarDisplayContext;
import as.asac.newsletter.web.util.NewsletterUtil;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.dao.search.EmptyOnClickRowChecker;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.taglib.ui.BreadcrumbEntry;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.OrderByComparatorFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import java.util.Collections;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The admin portlet: the site's bulletins and its lists of addresses, each in a tab with a
 * management toolbar.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.init-param.template-path=/html/",
		"javax.portlet.init-param.view-template=/html/admin/view.jsp",
		"javax.portlet.name=" + NewsletterPortletKeys.NEWSLETTERADMIN_PORTLET_ID,
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=administrator"
	},
	service = Portlet.class
)
public class NewsletterAdminPortlet extends MVCPortlet {

	public void removeBulletinAction(
		ActionRequest actionRequest, ActionResponse actionResponse) {

		// Each id in rowIds is deleted; an id with no row changes nothing.
		for (long bulletinId : ParamUtil.getLongValues(actionRequest, "rowIds")) {
			BulletinLocalServiceUtil.deleteBulletin(bulletinId);
		}
	}

	public void removeListAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws PortalException {

		// Each id in rowIds is deleted through the asset category service; an exception from it
		// ends the loop and the action.
		for (long categoryId : ParamUtil.getLongValues(actionRequest, "rowIds")) {
			AssetCategoryLocalServiceUtil.deleteCategory(categoryId);
		}
	}

	@Override
	public void render(
			RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		HttpServletRequest httpServletRequest =
			PortalUtil.getHttpServletRequest(renderRequest);
		LiferayPortletRequest liferayPortletRequest =
			PortalUtil.getLiferayPortletRequest(renderRequest);
		LiferayPortletResponse liferayPortletResponse =
			PortalUtil.getLiferayPortletResponse(renderResponse);

		String tab = ParamUtil.getString(renderRequest, "tab");

		SearchContainer<?> searchContainer;

		try {
			if (tab.equals(NewsletterPortletKeys.TAB_LIST)) {
				// The same container is handed to the toolbar context, so both work on one result
				// set and sort.
				searchContainer = new ListDisplayContext(
					liferayPortletRequest, liferayPortletResponse
				).getSearchContainer();

				renderRequest.setAttribute(
					"managementToolbarDisplayContext",
					new ListToolbarDisplayContext(
						httpServletRequest, liferayPortletRequest,
						liferayPortletResponse, searchContainer));
			}
			else {
				// Any other tab value, none included, lands here; resetting tab makes the
				// breadcrumb below name the bulletin tab.
				tab = NewsletterPortletKeys.TAB_BULLETIN;
				searchContainer = _getBulletinSearchContainer(
					renderRequest, liferayPortletResponse);

				renderRequest.setAttribute(
					"managementToolbarDisplayContext",
					new BulletinToolbarDisplayContext(
						httpServletRequest, liferayPortletRequest,
						liferayPortletResponse, searchContainer));
			}
		}
		catch (PortalException portalException) {
			// render may throw only IOException or PortletException.
			throw new PortletException(portalException);
		}

		// The tests read the rows and total from this attribute.
		renderRequest.setAttribute("searchContainer", searchContainer);

		// One breadcrumb entry for the tab, whose URL carries tab; the tests read its title from
		// the request.
		BreadcrumbEntry breadcrumbEntry = NewsletterUtil.getBreadcrumbEntry(
			tab, Collections.singletonMap("tab", tab), httpServletRequest);

		PortalUtil.addPortletBreadcrumbEntry(
			httpServletRequest, breadcrumbEntry.getTitle(),
			breadcrumbEntry.getURL());

		// Last, so that the view template sees every attribute set above.
		super.render(renderRequest, renderResponse);
	}

	public void updateBulletinAction(
		ActionRequest actionRequest, ActionResponse actionResponse) {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
			WebKeys.THEME_DISPLAY);

		// No id is read, so each call inserts a new bulletin in the scope site with the name
		// parameter as its name.
		BulletinLocalServiceUtil.addBulletin(
			themeDisplay.getScopeGroupId(),
			ParamUtil.getString(actionRequest, "name"));
	}

	/**
	 * Adds the list as a category of the site's vocabulary for Addresse, which is created where
	 * the site has none yet.
	 */
	public void updateListAction(
			ActionRequest actionRequest, ActionResponse actionResponse)
		throws PortalException {

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(
			WebKeys.THEME_DISPLAY);

		ServiceContext serviceContext = new ServiceContext();

		// The scope site is passed on to the vocabulary and category added below.
		serviceContext.setScopeGroupId(themeDisplay.getScopeGroupId());

		// Lists are categories of the site's vocabulary bound to Addresse; looking it up by class
		// name finds the one this method created on an earlier call.
		AssetVocabulary assetVocabulary =
			NewsletterUtil.getGroupVocabularyByClassName(
				themeDisplay.getScopeGroupId(), Addresse.class.getName());

		if (assetVocabulary == null) {
			// Made on a site's first list and titled in the default locale; the settings bind it
			// to the Addresse class name id, which getGroupVocabularyByClassName looks for.
			assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(
				themeDisplay.getUserId(), themeDisplay.getScopeGroupId(),
				NewsletterPortletKeys.NEWSLETTER,
				Collections.singletonMap(
					LocaleUtil.getDefault(), NewsletterPortletKeys.NEWSLETTER),
				null,
				"selectedClassNameIds=" +
					PortalUtil.getClassNameId(Addresse.class.getName()) + ":-1",
				serviceContext);
		}

		// Each call adds one category, named by the name parameter, to that vocabulary.
		AssetCategoryLocalServiceUtil.addCategory(
			themeDisplay.getUserId(), themeDisplay.getScopeGroupId(),
			ParamUtil.getString(actionRequest, "name"),
			assetVocabulary.getVocabularyId(), serviceContext);
	}

	// immediate = true activates the component once it is deployed, so the tables exist before
	// requests reach the services.
	@Activate
	protected void activate() throws Exception {
		NewsletterTables.createTables();
	}

	private SearchContainer<Bulletin> _getBulletinSearchContainer(
		RenderRequest renderRequest,
		LiferayPortletResponse liferayPortletResponse) {

		ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute(
			WebKeys.THEME_DISPLAY);

		// The default sort is createDate descending, the same order getBulletins falls back to.
		String orderByCol = ParamUtil.getString(
			renderRequest, "orderByCol", "createDate");
		String orderByType = ParamUtil.getString(
			renderRequest, "orderByType", "desc");

		PortletURL iteratorURL = liferayPortletResponse.createRenderURL();

		// Paging and sorting links carry tab, so they stay on the bulletin tab.
		iteratorURL.setParameter("tab", NewsletterPortletKeys.TAB_BULLETIN);

		SearchContainer<Bulletin> searchContainer = new SearchContainer<>(
			renderRequest, iteratorURL, null, "no-entries-were-found");

		searchContainer.setOrderByCol(orderByCol);
		searchContainer.setOrderByType(orderByType);
		searchContainer.setRowChecker(
			new EmptyOnClickRowChecker(liferayPortletResponse));

		// getBulletins reads only this comparator's first field and direction. An unknown column
		// falls back to createDate descending, and any orderByType other than asc, in any case,
		// sorts descending.
		OrderByComparator orderByComparator =
			OrderByComparatorFactoryUtil.create(
				Bulletin.class.getSimpleName(), orderByCol,
				orderByType.equalsIgnoreCase("asc"));

		// The page is read with the container's start and end, while the total counts the whole
		// site: 3 bulletins with delta 2 give one row on page 2, with a total of 3.
		searchContainer.setResultsAndTotal(
			() -> BulletinLocalServiceUtil.getBulletins(
				themeDisplay.getScopeGroupId(), searchContainer.getStart(),
				searchContainer.getEnd(), orderByComparator),
			BulletinLocalServiceUtil.getBulletinsCount(
				themeDisplay.getScopeGroupId()));

		return searchContainer;
	}

}
