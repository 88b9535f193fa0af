#!/bin/sh
# Stand-in for wkhtmltopdf.exe, which ServerUtils.convert runs: hands its arguments on to
# Debian's wkhtmltopdf, drawing offscreen when there is no display.
[ -n "$DISPLAY" ] || export QT_QPA_PLATFORM=offscreen
exec wkhtmltopdf "$@"
