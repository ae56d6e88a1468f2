# Prints the host's distribution as NAME////VERSION////ARCH, e.g. ubuntu////jammy////x86_64.
if [ -r /etc/os-release ]; then
  . /etc/os-release
  version=$VERSION_CODENAME
  [ -n "$version" ] || version=$VERSION_ID
  echo "$ID////$version////$(uname -m)"
else
  echo "$(uname -s)////$(uname -r)////$(uname -m)"
fi
