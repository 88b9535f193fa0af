#!/bin/sh
# Stand-in for the label printers (a device): readies this machine's CUPS with two cups-pdf
# virtual printers, PDF (the default destination) and Label; a printed page lands as a PDF file
# (for root in /root/PDF). It also links the stand-ins for the Windows tools printpdf.exe and
# wkhtmltopdf.exe where the program looks for them. It can run again without harm.
set -e
cd "$(dirname "$0")/.."
if ! command -v cupsd >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ] || ! command -v lpr >/dev/null; then
	apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf >/dev/null
fi
running() { lpstat -r 2>/dev/null | grep -q "is running"; }
if ! running; then
	mkdir -p /run/cups
	cupsd
	for i in $(seq 50); do running && break; sleep 0.2; done
fi
for name in PDF Label; do
	lpstat -p "$name" >/dev/null 2>&1 || lpadmin -p "$name" -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
done
lpadmin -d PDF
mkdir -p app/resources/wkhtmltopdf/bin
ln -sf "$PWD/stubs/printpdf.sh" app/resources/printpdf.exe
ln -sf "$PWD/stubs/wkhtmltopdf.sh" app/resources/wkhtmltopdf/bin/wkhtmltopdf.exe
