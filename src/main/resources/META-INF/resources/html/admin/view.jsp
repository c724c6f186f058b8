<%@ include file="/html/init.jsp" %>

<%
String tab = ParamUtil.getString(request, "tab", NewsletterPortletKeys.TAB_BULLETIN);

boolean listTab = tab.equals(NewsletterPortletKeys.TAB_LIST);
%>

<liferay-ui:tabs
	names="<%= NewsletterPortletKeys.TAB_BULLETIN + "," + NewsletterPortletKeys.TAB_LIST %>"
	param="tab"
	url="<%= renderResponse.createRenderURL().toString() %>"
	value="<%= tab %>"
/>

<clay:management-toolbar
	managementToolbarDisplayContext='<%= (ManagementToolbarDisplayContext)request.getAttribute("managementToolbarDisplayContext") %>'
/>

<portlet:actionURL name="<%= listTab ? NewsletterPortletKeys.ACTION_REMOVE_LIST : NewsletterPortletKeys.ACTION_REMOVE_BULLETIN %>" var="deleteEntriesURL">
	<portlet:param name="redirect" value="<%= themeDisplay.getURLCurrent() %>" />
</portlet:actionURL>

<aui:form action="<%= deleteEntriesURL %>" name="fm">
	<liferay-ui:search-container
		searchContainer='<%= (SearchContainer<?>)request.getAttribute("searchContainer") %>'
	>
		<liferay-ui:search-container-row
			className="java.lang.Object"
			keyProperty='<%= listTab ? "categoryId" : "bulletinId" %>'
			modelVar="entry"
		>
			<liferay-ui:search-container-column-text
				name="name"
				property="name"
			/>

			<liferay-ui:search-container-column-date
				name="create-date"
				property="createDate"
			/>
		</liferay-ui:search-container-row>

		<liferay-ui:search-iterator />
	</liferay-ui:search-container>
</aui:form>

<aui:script>
	function <portlet:namespace />deleteEntries() {
		if (confirm('<liferay-ui:message key="are-you-sure-you-want-to-delete-the-selected-entries" />')) {
			submitForm(document.<portlet:namespace />fm);
		}
	}
</aui:script>
