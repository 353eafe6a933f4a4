<#import "/layout.ftl" as l>
<@l.page "Error">
<p>${(exception.message)!"The request failed."}</p>
<p><a href="/home">Back</a></p>
</@l.page>
