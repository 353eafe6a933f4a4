<#import "/layout.ftl" as l>
<@l.page "Loader Info">
<p>Vendor: ${selectedVendor}</p>
<pre id="loader-info">${loaderInfo!"No loader is configured."}</pre>
<p><a href="/loader/setup">Change the loader setup</a></p>
</@l.page>
