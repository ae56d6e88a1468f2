# Puts the installer at ${installerDest}: copies a file:// uri, downloads an http(s) one.
set -e
<#if installerUri?starts_with("file://")>
src="${installerUri?remove_beginning("file://")}"
[ "$src" = "${installerDest}" ] || cp -f "$src" "${installerDest}"
<#else>
curl -fsSL<#if downloadUser??> -u '${downloadUser}:${downloadPassword!""}'</#if> -o "${installerDest}" "${installerUri}"
</#if>
