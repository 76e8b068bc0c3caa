#!/usr/bin/env bash
# Makes the jar resources deps/linux.zip and deps/tessdata.zip, each with its .sha1 file, from the
# Tesseract that Debian's packages installed on this machine. Usage: bundle-tesseract.sh OUTPUT_DIR
set -euo pipefail
out=$(realpath -m "$1")
tesseract=/usr/bin/tesseract
tessdata=/usr/share/tesseract-ocr/5/tessdata
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$out" "$work/linux/.libs"

# The executable, and every library it loads but the C library's own, copied as files.
cp -L "$tesseract" "$work/linux/tesseract"
ldd "$tesseract" | awk '$2 == "=>" && $3 ~ /^\// { print $3 }' \
  | grep -Ev '/(libc|libm|libdl|libpthread|librt|libresolv|ld-linux[^/]*)\.so' \
  | xargs -I{} cp -L {} "$work/linux/.libs/"

rm -f "$out/linux.zip" "$out/tessdata.zip"
(cd "$work/linux" && zip -qr "$out/linux.zip" tesseract .libs)
(cd "$tessdata" && zip -qr "$out/tessdata.zip" .)
for archive in linux.zip tessdata.zip; do
  printf '%s' "$(sha1sum "$out/$archive" | cut -c1-40)" > "$out/$archive.sha1"
done
