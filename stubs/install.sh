#!/usr/bin/env bash
# Puts the plain stand-ins of the appliance's own files and programs in place under /opt/dralevan.
set -e
cd "$(dirname "$0")"
mkdir -p /opt/dralevan/usersettings
cp -r opt/dralevan/. /opt/dralevan/
chmod +x /opt/dralevan/bin/* /opt/dralevan/scripts/*
# CFStorage zips earlier days with /usr/local/bin/zip: hand on to Debian's zip.
[ -e /usr/local/bin/zip ] || ln -s /usr/bin/zip /usr/local/bin/zip
# The server's settings file (ExpertForm's -Dwgs.properties), first the factory settings.
[ -e /opt/dralevan/config/wgs.properties ] || cp /opt/dralevan/config/wgs.default /opt/dralevan/config/wgs.properties
