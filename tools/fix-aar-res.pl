#!/usr/bin/perl
# Rewrites aapt2-only resource syntax in unpacked AAR res/ folders so that aapt (v1, Debian's
# aapt 10) accepts it.  usage: fix-aar-res.pl <res-dir>...
use strict; use warnings; use File::Find;
for my $dir (@ARGV) {
  # aapt2 <macro name="m">VALUE</macro> (Material >= 1.7): inline @macro/m references, drop defs
  my %macro;
  find({ no_chdir => 1, wanted => sub {
    my $f = $File::Find::name;
    return unless -f $f && $f =~ m{/values[^/]*/[^/]+\.xml$};
    open(my $in, '<', $f) or die "$f: $!"; local $/; my $s = <$in>; close $in;
    while ($s =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $macro{$1} = $2; }
  }}, $dir);
  for (1..5) { for my $k (keys %macro) { $macro{$k} =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge; } }
  find({ no_chdir => 1, wanted => sub {
    my $f = $File::Find::name;
    return unless -f $f && $f =~ /\.xml$/;
    open(my $in, '<', $f) or die "$f: $!"; local $/; my $s = <$in>; close $in;
    my $o = $s;
    if (%macro) {
      $s =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
      $s =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge;
    }
    if ($f =~ m{/values[^/]*/[^/]+$}) {
      # <id name="x"/>  ->  <item type="id" name="x"/>
      $s =~ s{<id\s+name=}{<item type="id" name=}g;
      $s =~ s{</id>}{</item>}g;
      # redefining a framework attr's format inside a declare-styleable is an error for aapt
      $s =~ s{<attr\s+format="[^"]*"\s+name="android:}{<attr name="android:}g;
      $s =~ s{(<attr\s+name="android:[^"]*")\s+format="[^"]*"}{$1}g;
      # <dimen name="x">30%</dimen> (fraction in a dimen) -> item typed dimen, format fraction
      $s =~ s{<dimen\s+name="([^"]*)">\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    } else {
      # aapt2 allows forward references to ids declared later with @+id; aapt does not
      $s =~ s{"\@id/}{"\@+id/}g;
    }
    if ($s ne $o) { open(my $out, '>', $f) or die "$f: $!"; print $out $s; close $out; }
  }}, $dir);
}
