#!/bin/sh
# Stand-in for printpdf.exe, the Windows PDF print tool that ServerUtils.pushToPrint runs:
#   printpdf.exe -print-to NAME -print-settings paper=W*H,portrait|landscape[,fit] -silent -exit-when-done FILE
# (W and H in tenths of a millimetre). It hands FILE to the CUPS printer NAME with that paper and
# orientation, and on success writes the command line it got after GetCommandLineW, as the tool does.
printer= settings= file=
while [ $# -gt 0 ]; do
	case "$1" in
		-print-to) printer=$2; shift ;;
		-print-settings) settings=$2; shift ;;
		-silent|-exit-when-done) ;;
		*) file=$1 ;;
	esac
	shift
done
size=${settings#paper=}; size=${size%%,*}
width=$(( ${size%\**} / 10 )); height=$(( ${size#*\*} / 10 ))
case ",$settings," in
	*,landscape,*) orientation=4 ;;
	*) orientation=3 ;;
esac
case ",$settings," in
	*,fit,*) fit="-o fit-to-page" ;;
esac
if [ ! -f "$file" ]; then
	echo "printpdf: no such file: $file" >&2
	exit 1
fi
lp -d "$printer" -o media=Custom.${width}x${height}mm -o orientation-requested=$orientation $fit "$file" >&2 || exit 1
echo "printpdf GetCommandLineW: $0 -print-to $printer -print-settings $settings -silent -exit-when-done $file"
