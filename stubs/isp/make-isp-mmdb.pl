#!/usr/bin/perl
# Stand-in ISP data for FoxGate's ISPFilter: writes a small MaxMind DB file whose records carry
# "as_name" (and "asn") per network, as the ISP database it reads does. Needs Debian's
# libmaxmind-db-writer-perl.
#   perl make-isp-mmdb.pl OUT.mmdb [NETWORK=AS_NAME[=ASN]]...
# Without networks it writes a default loopback set.
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my ($out, @networks) = @ARGV;
die "usage: $0 OUT.mmdb [NETWORK=AS_NAME[=ASN]]...\n" unless $out;
@networks = ('127.0.1.0/24=Fox Home Net=AS64501', '127.0.2.0/24=Shady Hosting=AS64502') unless @networks;

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 4,
    record_size              => 24,
    database_type            => 'FoxGate-Test-ISP',
    languages                => ['en'],
    description              => { en => 'FoxGate test ISP data' },
    remove_reserved_networks => 0,
    map_key_type_callback    => sub { 'utf8_string' },
);
for (@networks) {
    my ($network, $name, $asn) = split /=/, $_, 3;
    $tree->insert_network($network, { as_name => $name, asn => $asn // '' });
}
open my $fh, '>:raw', $out or die "$out: $!\n";
$tree->write_tree($fh);
close $fh;
